/*
 * Draws all lines onto one full-height page before cropping, so two slices of the same list hold
 * identical pixels wherever their row ranges overlap, as overlapping screenshots would.
 */
package com.elnobex.app;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Test screenshots: a white page of printed lines, where a line of "-" draws a rule across the
 * page, written as PNG slices of rows [from, to).
 */
final class Pages {
    static final int WIDTH = 600;
    static final int LINE = 60;

    static File slice(List<String> lines, int from, int to, File file) throws IOException {
        // One spare LINE follows the last baseline: 44 lines give 60 * 44 + 60 = 2700 rows, with
        // the last baseline at row 2640.
        BufferedImage page = new BufferedImage(WIDTH, LINE * lines.size() + LINE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = page.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, page.getWidth(), page.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font("Noto Sans CJK SC", Font.PLAIN, 30));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).equals("-")) graphics.fillRect(10, LINE * i + LINE / 2, WIDTH - 20, 2);
            else graphics.drawString(lines.get(i), 20, LINE * i + LINE);
        }
        // getSubimage throws if to exceeds the page height or is not above from.
        ImageIO.write(page.getSubimage(0, from, WIDTH, to - from), "png", file);
        return file;
    }
}
