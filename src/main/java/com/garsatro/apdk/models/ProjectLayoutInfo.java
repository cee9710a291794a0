package com.garsatro.apdk.models;

/**
 * One layout of a shared project. Only its key in ShareLinkDataResponse.getLayoutTypes, a device
 * type followed by "p" or "l", is read.
 */
public class ProjectLayoutInfo {
}
