package com.google.android.ump;

/** Stand-in for Google's User Messaging Platform: form error (the stand-in never reports one). */
public class FormError {
}
