package se.datadosen.milenix;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the host program's library, which can't be had: the host supplies the icon art, so
 * every icon here is a blank placeholder.
 */
public class Icons {

    public static Icon small(String name) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name);
    }
}
