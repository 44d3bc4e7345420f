/*
 * An ImageView subclass that stores per-view state: a scale and rotation, two Matrix objects, an
 * integer id, and maskable and masked flags. Nothing in this class applies these values to the
 * drawn image. Other code reads and writes them through the getters and setters.
 */
package com.ellatra.free.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FireImageView extends ImageView {
    /**
     * Starts at 1.0, meaning no scaling.
     */
    private float scale = 1.0f;
    private float rotate = 0f;
    /**
     * Both matrices start as identity matrices. The getters return the live objects, so changes a
     * caller makes to them are seen by this view.
     */
    private Matrix savedMatrix = new Matrix();
    private Matrix newMatrix = new Matrix();
    private int fireId;
    /**
     * A new view starts as maskable but not masked.
     */
    private boolean maskable = true;
    private boolean masked = false;

    public FireImageView(Context context) {
        super(context);
    }

    public FireImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FireImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public Matrix getSavedMatrix() {
        return savedMatrix;
    }

    /**
     * Replaces the reference instead of copying values, so this view and the caller then share one
     * Matrix.
     */
    public void setSavedMatrix(Matrix savedMatrix) {
        this.savedMatrix = savedMatrix;
    }

    public Matrix getNewMatrix() {
        return newMatrix;
    }

    public void setNewMatrix(Matrix newMatrix) {
        this.newMatrix = newMatrix;
    }

    /**
     * Includes only scale and rotate. The matrices, id and flags are left out.
     */
    @Override
    public String toString() {
        return "FireImageView{" +
                "scale=" + scale +
                ", rotate=" + rotate +
                '}';
    }

    public void setFireId(int fireId)
    {
        this.fireId = fireId;
    }

    public int getFireId()
    {
        return fireId;
    }

    public boolean isMaskable() {
        return maskable;
    }

    public void setMaskable(boolean maskable) {
        this.maskable = maskable;
    }

    public boolean isMasked() {
        return masked;
    }

    public void setMasked(boolean masked) {
        this.masked = masked;
    }
}
