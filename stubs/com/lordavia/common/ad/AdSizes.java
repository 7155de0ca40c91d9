/*
 * Stand-in for the Lordavia ad SDK (not available here): it never has an ad.
 */
package com.lordavia.common.ad;

public class AdSizes {
    public enum AdSize {
        BANNER(320, 50), LARGE_BANNER(320, 100);

        private int width;
        private int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
