package com.zalbemex.jds;

/**
 * Exception used to indicate that an internal link error has occurred.
 * 
 * @see	Link
 */
public class LinkErrorException extends RuntimeException {
}
