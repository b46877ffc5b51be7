/*
 * Serializable holder for one tile: image asset, title, web view address, type, layout, position
 * and an added flag. Values come from the six-argument constructor or the setters, and two
 * getter/setter pairs both act on the position.
 */
package com.zenredor.util.model;

import java.io.Serializable;

public class TileButton implements Serializable {

    String mImageAsset;
    String mTitle;
    String mWebviewURL;
    int mPosition;
    String mType ;
    String mLayout;
    /**
     * Neither constructor sets it, so it starts false until setWasAdded is called.
     */
    boolean wasAdded;

    public boolean isWasAdded() {
        return wasAdded;
    }

    public void setWasAdded(boolean wasAdded) {
        this.wasAdded = wasAdded;
    }

    public int getmPosition() {
        return mPosition;
    }

    public void setmPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    /**
     * Leaves every string null, the position 0 and the added flag false.
     */
    public TileButton() { }

    public TileButton(String mImageAsset, String mTitle, String mWebviewURL, String mType, String mLayout, int position) {
        this.mImageAsset = mImageAsset;
        this.mTitle = mTitle;
        this.mWebviewURL = mWebviewURL;
        this.mType = mType;
        this.mLayout = mLayout;
        this.mPosition = position;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getmLayout() {
        return mLayout;
    }

    public void setmLayout(String mLayout) {
        this.mLayout = mLayout;
    }

    /**
     * Reads the same mPosition field as getmPosition; setPosition and setmPosition likewise write
     * one shared value.
     */
    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public String getmImageAsset() {
        return mImageAsset;
    }

    public void setmImageAsset(String Image) {
        this.mImageAsset = Image;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmWebviewURL() {
        return mWebviewURL;
    }

    public void setmWebviewURL(String mWebviewURL) {
        this.mWebviewURL = mWebviewURL;
    }
}
