/*
 * Stand-in for PageIndicatorView's AnimationType (com.rd.animation.type, 1.0.x API): how the selected dot moves
 * from page to page. Written from this app's calls only.
 */
package com.rd.animation.type;

public enum AnimationType {
    NONE, COLOR, SCALE, WORM, SLIDE, FILL, THIN_WORM, DROP, SWAP
}
