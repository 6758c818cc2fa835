package com.alvotro.torba.ui.fragment.misc;

/**
 * Read-only source of native ad settings; implementations decide where the values come from.
 */
public interface AdConfig {
    boolean isNativeEnabled();      /// включена ли реклама
    int getNativeType();            /// тип рекламы
    int getNativeFirstStep();       /// с какой итерации начинать показывать рекламу
    int getNativeStep();            /// шаг появления рекламы
}
