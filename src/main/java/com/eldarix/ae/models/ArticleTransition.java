/*
 * Names the article transition effects; from_bottom and from_top map to the JSON names
 * "from-bottom" and "from-top".
 */
package com.eldarix.ae.models;

import com.google.gson.annotations.SerializedName;

public enum ArticleTransition
{
	none, fade, slide, accordion, toforeground, cubein, cubeout, depth, drawfromback, flip, tobackground, 
	rotatedown, rotateup, stack, tablet, zoomin, zoomeout, zoomeoutslide, 
	@SerializedName("from-bottom") from_bottom, @SerializedName("from-top") from_top,
	back
}
