// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

/**
 * The answer to a quit request; the handlers of this program quit by closing the main window.
 */
public class QuitResponse {
}
