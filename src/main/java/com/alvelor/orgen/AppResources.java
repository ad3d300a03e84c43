package com.alvelor.orgen;

final class AppResources {

    private AppResources() {
    }

    static final class Styleable {

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
