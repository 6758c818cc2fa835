package com.velrovan.writeintercept;

public final class R {

    private R () { /* hide default public constructor */ }

    public static final class string {
        public final static int app_name = 2131820577;

        private string() { /* hide default public constructor */ }
    }

}
