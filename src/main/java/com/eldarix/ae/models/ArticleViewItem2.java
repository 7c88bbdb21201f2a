/*
 * Empty subclass that adds nothing to ArticleViewItem.
 */
package com.eldarix.ae.models;

public class ArticleViewItem2 extends ArticleViewItem {}
