package com.zalbemex.jds;

/**
 * Exception used to indicate that a link is not ready.
 * 
 * @see	InputLink
 * @see	OutputLink
 */
public class LinkNotReadyException extends RuntimeException {
}
