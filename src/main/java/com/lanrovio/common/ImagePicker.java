/*
 * Declares an empty class with no fields or methods.
 */
package com.lanrovio.common;

public class ImagePicker {
}
