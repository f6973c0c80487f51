/*
 * Declares an empty class with no fields or methods.
 */
package com.tellanor.zhihuimendian.update;

public class BaseConfig {
}
