package com.quaririo.view;

/**
 * Empty class with no fields or methods; nothing in this file refers to it.
 */
public class Te {
}
