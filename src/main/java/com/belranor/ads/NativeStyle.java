package com.belranor.ads;

/**
 * The close control's style, read from styleConfig by MaxNativeAD.loadCloseStyle: the delay in
 * seconds before the close control shows, its size, its position (0 left, else right) and the ad
 * size.
 */
public class NativeStyle {
    private int delayTime;
    private int size;
    private int position;
    private int adSize;

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getAdSize() {
        return adSize;
    }

    public void setAdSize(int adSize) {
        this.adSize = adSize;
    }
}
