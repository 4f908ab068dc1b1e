/*
 * Checks the bundled story data after a bare start. For each of characters 1 to 14, every stage
 * from 0 to 9 must give a usable text line. Every frame that GameView.poseSequences names must
 * draw from that character's sprite sheet.
 */
package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import game.render.GameView;
import game.render.ImageCache;
import game.render.MessageBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data the later story stages read: stage texts and the fighters' pose frames (jobs 6 and 10). */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Before
    public void setUp() {
        // Zero frames and no input: the Activity is built and the surface set up, but no frame is
        // drawn.
        Start.run(0, "", "");
    }

    @Test
    public void everyCharacterHasATextForEachOfTheTenStages() {
        for (int character = 1; character <= 14; character++) {
            String text = MessageBox.loadText(character);
            for (int stage = 0; stage < 10; stage++) {
                // For each stage index, extractBetween cuts that stage's part out of the
                // character's whole text.
                String line = GameView.extractBetween(stage, text);
                assertFalse(line.isEmpty() || line.contains("%"));
            }
        }
    }

    @Test
    public void everyPoseFrameIsOnEveryCharacterSheet() {
        for (int character = 1; character <= 14; character++) {
            for (int[] pose : GameView.poseSequences) {
                // 99 ends a pose sequence early, so frames after it are never drawn; a sequence
                // without 99 is read to its end.
                for (int k = 0; k < pose.length && pose[k] != 99; k++) {
                    ImageCache.drawSprite(character, pose[k], 0, 0, 0);
                }
            }
            // A frame beyond the sheet is not checked: it throws.
            final int c = character, frames = ImageCache.charCache[character].frameTotal;
            // frameTotal is one past the last valid frame, so drawing it must throw. This shows
            // that the loop above would have failed on any pose frame off the sheet.
            assertThrows(ArrayIndexOutOfBoundsException.class, () -> ImageCache.drawSprite(c, frames, 0, 0, 0));
        }
    }
}
