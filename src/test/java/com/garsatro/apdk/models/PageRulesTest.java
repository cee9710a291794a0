/*
 * Tests the model layer's parsing of compact short-key JSON. Covered are layer types and geometry,
 * action handlers and their paired animations, actions keyed by trigger, section page-turn
 * defaults, and device-type and scale rules. It also checks PageViewGroup child layout and an
 * image share run by ActionHelper. The json, layer and handler helpers build objects from
 * single-quoted text, and layer supplies a fixed base geometry, so each case names only the keys
 * it checks. The device test changes screen qualifiers mid-test and clears GarsaTroProject's
 * static mDevice by reflection.
 */
package com.garsatro.apdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.garsatro.apdk.R;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.models.ActionDataSource.ActionTrigger;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.PageViewGroup;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {

    private static JsonObject json(String text) {
        // Every single quote becomes a double quote, so JSON can be written without escapes; by
        // the same token test text cannot hold a literal apostrophe.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static LayerDataSource layer(String fields) {
        // Every layer starts at x 10, y 20, 100 by 50; getX(1.5f) on this base gives 10 × 1.5 =
        // 15.
        return new LayerDataSource(json("{'x': 10, 'y': 20, 'w': 100, 'h': 50, 'n': 'L', " + fields + "}"));
    }

    private static ActionHandlerDataSource handler(String fields) {
        return new ActionHandlerDataSource(json("{" + fields + "}"));
    }

    @Test
    public void layersParseByType() {
        assertEquals(LayerDataSource.LayerType.VIDEO, layer("'t': 'v', 'd': '<video>'").getType());
        assertEquals(LayerDataSource.LayerType.AUDIO, layer("'t': 'a', 'd': '<audio>'").getType());
        // An unknown type code yields a null type rather than an exception.
        assertNull(layer("'t': 'z'").getType());
        assertEquals(15, layer("'t': 'r', 'd': {}").getX(1.5f));

        // With 'c' true and no 'cd' the scroller is vertical; as asserted, x is pinned to 0, the
        // width stays the layer's 100 and the scroller height comes from 'ch' 30.
        LayerDataSource vertical = layer("'t': 'i', 'd': 'a.png', 'c': true, 'cx': 5, 'cy': 6, 'ch': 30");
        assertEquals(LayerDataSource.ScrollDirection.VERTICAL, vertical.getScrollDirection());
        assertEquals(0, vertical.getX(1));
        assertEquals(100, vertical.getScrollerWidth(1));
        assertEquals(30, vertical.getScrollerHeight(1));
        // 'cd' 'x' makes it horizontal: y is pinned to 0 and the scroller height stays the layer's
        // 50.
        LayerDataSource horizontal = layer("'t': 'i', 'd': 'a.png', 'c': true, 'cd': 'x', 'cx': 5, 'cy': 6, 'cw': 40");
        assertEquals(LayerDataSource.ScrollDirection.HORIZONTAL, horizontal.getScrollDirection());
        assertEquals(0, horizontal.getY(1));
        assertEquals(50, horizontal.getScrollerHeight(1));
        assertFalse(layer("'t': 'i', 'd': 'a.png'").getScrollable());

        // Alpha 0.5 gives 0.5 × 255 = 127.5, asserted as 127. A border colour with only 'r' comes
        // back as black. Width 'bs' 2 and radius 'r' 4 are multiplied by the scale 2, giving 4 and
        // 8.
        LayerDataSource rectangle = layer("'t': 'r', 'd': {'bg': {'r': 1, 'g': 2, 'b': 3, 'a': 0.5}, 'bc': {'r': 9}, 'bs': 2, 'r': 4}");
        assertEquals(Color.argb(127, 1, 2, 3), rectangle.getBackgroundColor());
        assertEquals(Color.BLACK, rectangle.getBorderColor());
        assertEquals(4, rectangle.getBorderWidth(2));
        assertEquals(8, rectangle.getCornerRadius(2));

        LayerDataSource text = layer("'t': 't', 'd': '<p>Hi</p>'");
        // A text layer with no 's' key scrolls and falls back to a default base URL; on the embed,
        // 's', 'ob', 'f' and 'bu' each override one of these.
        assertTrue(text.getScrollable());
        assertEquals("http://base-url.example", text.getBaseUrl());
        LayerDataSource embed = layer("'t': 'e', 'd': 'https://x', 's': false, 'ob': true, 'f': true, 'bu': 'http://b'");
        assertFalse(embed.getScrollable());
        assertTrue(embed.shouldOpenInBrowser() && embed.getPinchToZoom());
        assertEquals("http://b", embed.getBaseUrl());

        // A hotspot's "d" is its single-tap action, unless it has an "a" array.
        assertTrue(layer("'t': 'h', 'd': {'t': 'ui', 'l': 'http://x'}").getActions().containsKey(ActionTrigger.SINGLE_TAP));
        // Because 'a' is present, 'd' adds no action, and the entry with the unknown trigger 'zz'
        // is dropped, leaving only the double tap.
        LayerDataSource both = layer("'t': 'h', 'd': {'t': 'ui'}, 'a': [{'tr': 'dt', 'h': {'t': 'ui'}}, {'tr': 'zz', 'h': {'t': 'ui'}}]");
        assertEquals(1, both.getActions().size());
        assertTrue(both.getActions().containsKey(ActionTrigger.DOUBLE_TAP));
    }

    @Test
    public void actionHandlersPairTheirAnimations() {
        // A push toward the left slides the old page out to the left and the new one in from the
        // right.
        ActionHandlerDataSource push = handler("'t': 'p', 'l': 'p2', 'a': 'p', 'd': 'l'");
        assertEquals(ActionHandlerDataSource.TYPE_PAGE, push.getType());
        assertEquals(R.anim.slide_to_left, push.getAnimationFrom());
        assertEquals(R.anim.slide_from_right, push.getAnimationTo());
        ActionHandlerDataSource moveIn = handler("'t': 'p', 'a': 'M', 'd': 'b'");
        // In both pairs one side fades: here the old page fades out while the new slides in, and
        // in the reveal the old slides away while the new fades in.
        assertEquals(R.anim.fade_out, moveIn.getAnimationFrom());
        assertEquals(R.anim.slide_from_top, moveIn.getAnimationTo());
        ActionHandlerDataSource reveal = handler("'t': 'p', 'a': 'r', 'd': 't'");
        assertEquals(R.anim.slide_to_top, reveal.getAnimationFrom());
        assertEquals(R.anim.fade_in, reveal.getAnimationTo());
        // Flip takes top and bottom but not left and right; dissolve takes no direction.
        assertEquals(ActionHandlerDataSource.ANIMATION_DIRECTION_DEFAULT, handler("'t': 'p', 'a': 'f', 'd': 'l'").getAnimationDirection());
        assertEquals(ActionHandlerDataSource.ANIMATION_DIRECTION_BOTTOM, handler("'t': 'p', 'a': 'f', 'd': 'b'").getAnimationDirection());
        ActionHandlerDataSource dissolve = handler("'t': 'p', 'a': 'd', 'd': 'r'");
        // Dissolve pairs a wait with a fade-in whatever the direction; the unknown animation code
        // 'x' yields R.anim.none.
        assertEquals(R.anim.wait, dissolve.getAnimationFrom());
        assertEquals(R.anim.fade_in, dissolve.getAnimationTo());
        assertEquals(R.anim.none, handler("'t': 'p', 'a': 'x', 'd': 'r'").getAnimationTo());

        ActionHandlerDataSource share = handler("'t': 'm', 'b': 'Body', 'i': true");
        assertEquals(ActionHandlerDataSource.TYPE_SOCIAL, share.getType());
        // With no subject key the subject is an empty string, not null, and 'i' true marks an
        // image share.
        assertEquals("", share.getSubject());
        assertTrue(share.isImageShare());
        assertEquals(ActionHandlerDataSource.TYPE_URL, handler("'t': 'uo', 'l': 'http://x'").getType());
        // An unknown handler type yields 0 rather than any TYPE_ constant.
        assertEquals(0, handler("'t': 'q'").getType());
    }

    @Test
    public void anImageShareSendsThePageImageAsAPngThatReceiversCanOpen() {
        // As on a device, the public Downloads directory lies in external storage.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Setting external storage to the parent of Downloads keeps the Downloads directory inside
        // it.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionHelper helper = new ActionHelper(activity,
                layer("'t': 'h', 'a': [{'tr': 'a', 'w': 0, 'h': {'t': 'm', 'b': 'Body', 'i': true}}]").getActions(), "Path");
        ImageView image = new ImageView(activity);
        // Lays the view out at 8 by 8 so the shared page image has a non-empty size.
        image.layout(0, 0, 8, 8);
        helper.setImageView(image);
        helper.startTimer();
        AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The started activity carries the share in EXTRA_INTENT; the PNG type, content scheme and
        // read-permission flag are what let a receiving app open the stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void actionsKeepOneActionPerKnownTriggerWithItsWait() {
        ActionDataSource auto = new ActionDataSource(json("{'tr': 'a', 'w': 1.5, 'h': {'t': 'ui'}}"));
        assertEquals(ActionTrigger.AUTO, auto.getTrigger());
        // Waits are given in seconds and read back in milliseconds: 1.5 gives 1500. The unknown
        // trigger 'st' maps to NONE.
        assertEquals(1500, auto.getWait());
        assertEquals(ActionTrigger.NONE, new ActionDataSource(json("{'tr': 'st'}")).getTrigger());

        // Two long-press entries share a key, so the later one (wait 2) replaces the earlier, and
        // '?' is dropped: one entry with 2000 ms.
        java.util.HashMap<ActionTrigger, ActionDataSource> actions = ActionDataSource.parseActions(
                JsonParser.parseString("[{'tr': 'lp', 'w': 1, 'h': {'t': 'ui'}}, {'tr': 'lp', 'w': 2, 'h': {'t': 'ui'}}, {'tr': '?', 'h': {'t': 'ui'}}]").getAsJsonArray());
        assertEquals(1, actions.size());
        assertEquals(2000, actions.get(ActionTrigger.LONG_PRESS).getWait());
    }

    @Test
    public void sectionsSlideUnlessTheyCurlOrAreDisabled() {
        ProjectSection section = new ProjectSection();
        // Both the default constructor and an unrecognised "style" value fall back to slide.
        assertEquals(ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_SLIDE, section.getPageTurnStyle());
        section = new com.google.gson.Gson().fromJson("{\"style\": \"x\"}", ProjectSection.class);
        assertEquals(ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_SLIDE, section.getPageTurnStyle());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void deviceTypesFollowTheScreenAndScaleLayouts() throws Exception {
        // The type follows the configured screen: 360×640 dp gives ap2, 320×480 gives ap1 and
        // 600×960 gives at.
        assertEquals("ap2", new DeviceType(RuntimeEnvironment.getApplication()).getDeviceType());
        RuntimeEnvironment.setQualifiers("w320dp-h480dp");
        DeviceType phone = new DeviceType(RuntimeEnvironment.getApplication());
        assertEquals("ap1", phone.getDeviceType());
        assertEquals("Phone (3:2)", phone.getDeviceTypeName());
        RuntimeEnvironment.setQualifiers("w600dp-h960dp");
        assertEquals("at", new DeviceType(RuntimeEnvironment.getApplication()).getDeviceType());

        android.content.Context context = RuntimeEnvironment.getApplication();
        // A 640×960 px layout on ap1 scales by 2.0. On a 320×400 screen the height limits it to
        // 400 / 480 ≈ 0.833. With a safe zone, 0.12 × 480 = 57.6 px may be cropped, giving 457.6 /
        // 480 ≈ 0.953. The unknown type "tv" scales to 0.
        assertEquals(2.0f, DeviceType.getScale(context, "ap1", 640, 960, false), 0.001f);
        // 80 px too short: without a safe zone the layout fits the height, with one 6% a side may crop.
        assertEquals(400f / 480f, DeviceType.getScale(context, "ap1", 320, 400, false), 0.001f);
        assertEquals((0.12f * 480f + 400f) / 480f, DeviceType.getScale(context, "ap1", 320, 400, true), 0.001f);
        assertEquals(0f, DeviceType.getScale(context, "tv", 320, 480, false), 0f);

        // A project's scale works out the shared device type first, when nothing has yet.
        GarsaTroProject.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        // mDevice is static and shared, so it is nulled by reflection to make getScale work out
        // the device type again from the context set just above.
        Field device = GarsaTroProject.class.getDeclaredField("mDevice");
        device.setAccessible(true);
        device.set(null, null);
        assertTrue(new GarsaTroProject().getScale(false) > 0);
    }

    @Test
    public void pageViewGroupLaysChildrenOutAtItsScale() {
        PageViewGroup group = new PageViewGroup(RuntimeEnvironment.getApplication());
        PageViewGroup.LayoutParams params = group.generateDefaultLayoutParams();
        params.x = 10;
        params.y = 20;
        params.width = 100;
        params.height = 50;
        View child = new View(RuntimeEnvironment.getApplication());
        group.addView(child, params);
        // Layout params are in unscaled units, and the scale multiplies them at layout: 10, 20,
        // 100, 50 become left 20, top 40, 200 by 100.
        group.setScale(2.0f);
        group.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 500, 500);
        assertEquals(20, child.getLeft());
        assertEquals(40, child.getTop());
        assertEquals(200, child.getWidth());
        assertEquals(100, child.getHeight());
    }
}
