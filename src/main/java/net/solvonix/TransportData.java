/*
 * Carries bytes in one public field that callers read and replace directly.
 */
package net.solvonix;

/** One buffer of bytes on its way to or from the TV. */
public class TransportData {
	public byte[] buf;
}
