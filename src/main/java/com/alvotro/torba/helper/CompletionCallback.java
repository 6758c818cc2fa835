/*
 * Base callback whose hooks are all empty, so subclasses override only what they need. onComplete
 * always calls onAny first, then maps the exception message to success, empty or error, with a
 * user-facing Russian text.
 */
package com.alvotro.torba.helper;

public abstract class CompletionCallback {
    public void onStart() {

    }

    public void onComplete(Exception e) {
        onAny();

        // An exception without a message counts as success, the same as no exception at all.
        if (e == null || e.getMessage() == null) {
            onSuccess();
        } else {
            if (e.getMessage().equals("no_items")) {
                onEmpty("Раздач не найдено");
            } else if (e.getMessage().equals("session_expired")) {
                onError("Похоже, ваша сессия устарела - попробуйте произвести повторный вход в аккаунт");
            } else if (e.getMessage().equals("network_error")) {
                onError("Извините, произошла неизвестная ошибка сети.\nПопробуйте повторить позднее");
            } else {
                onError("Произошла ошибка, попробуйте повторить позднее");
            }
        }

    }

    protected void onAny() {
    }

    public void onSuccess() {
    }

    public void onEmpty(String message) {
    }

    public void onError(String message) {
    }
}
