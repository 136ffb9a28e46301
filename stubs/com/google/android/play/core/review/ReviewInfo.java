package com.google.android.play.core.review;

/** Stand-in for Google Play in-app review: review flow handle (never handed out). */
public class ReviewInfo {
}
