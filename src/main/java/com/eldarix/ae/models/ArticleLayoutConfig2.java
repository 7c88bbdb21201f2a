package com.eldarix.ae.models;

/**
 * This class inherits from ArticleLayoutConfig, and looks *exactly* the same,
 * the only difference is the name.
 */
public final class ArticleLayoutConfig2 extends ArticleLayoutConfig {

}
