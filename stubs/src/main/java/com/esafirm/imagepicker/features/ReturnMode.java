// Stand-in for the esafirm image picker: not the real library. ALL returns the pick at once.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    /**
     * The library's ReturnMode also has NONE, CAMERA_ONLY and GALLERY_ONLY; only ALL exists here.
     */
    ALL
}
