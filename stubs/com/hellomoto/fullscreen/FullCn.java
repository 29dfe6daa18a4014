package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas extension, which no registry serves. On the
 * phone it is a Canvas whose setFullScreenMode hides the soft-key bar; MIDP 2.0's own
 * Canvas.setFullScreenMode does that here, so this class adds nothing to it.
 */
public abstract class FullCn extends Canvas {
}
