/*
 * Advances one frame of a screen effect chosen by mode, drawing onto the shared static screen
 * canvas. Modes 14 and 15 move a filled edge three pixels per call, with a ragged fringe per row
 * drawn from the shared random source. Modes 5 to 8 run a state machine over state, speed and
 * flags, then draw rectangles sized by speed. Other listed modes clear the canvas or request image
 * 2, and screen and imageLoader must be set before step runs.
 */
package game.render;

import java.util.Random;
import engine.Canvas;

public final class DrawState {
  public static Canvas screen;
  public static ImageCache imageLoader;
  public static Random random = new Random();
  /**
   * Edge position in pixels, raised by 3 on each step in modes 14 and 15 and not reset here.
   */
  public int offset;
  public int mode;
  public int state;
  public int speed;
  public int flags;

  public final void step() {
    if (mode == 14) {
      offset += 3;
      screen.fillRect(offset, 0, Canvas.width, Canvas.height, 0);
      // Each row's edge reaches back a random 0..19 pixels, so the edge is ragged.
      for (int y = 0; y < Canvas.height; y++) {
        // Masking the sign bit keeps the remainder non-negative, e.g. nextInt() of -7 becomes
        // 2147483641, whose remainder by 20 is 1.
        int roll = (random.nextInt() & 0x7fffffff) % 0x14;
        screen.fillRect(offset - roll, y, offset, y + 1, 0);
      }
    } else if (mode == 15) {
      offset += 3;
      screen.fillRect(0, 0, offset, Canvas.height, 0);
      for (int y = 0; y < Canvas.height; y++) {
        int roll = (random.nextInt() & 0x7fffffff) % 0x14;
        // Here the fringe reaches forward past offset into the unfilled side, the mirror of mode
        // 14.
        screen.fillRect(offset, y, offset + roll, y + 1, 0);
      }
    } else if (mode == 12 || mode == 13) {
      imageLoader.loadImage(2);
    } else if (mode >= 5 && mode <= 8) {
      // States 5, 9 and 14 and those above 14 pass the first switch unchanged.
      if (state >= 5) {
        switch (state) {
          case 5:
            break;
          case 1:
          case 3:
            speed = 0;
            state += 1;
            break;
          case 2:
            if ((flags & 0x4) != 0) {
              break;
            }
            if ((speed += 0) <= 0) {
              break;
            }
            speed = 0;
            state = 15;
            flags |= 2;
            break;
          // Moves to state 9 only when flag value 4 is clear and speed is positive, zeroing speed
          // and setting flag value 2.
          case 6:
            if ((flags & 0x4) != 0) {
              break;
            }
            if ((speed += 0) <= 0) {
              break;
            }
            speed = 0;
            state = 9;
            flags |= 2;
            break;
          case 9:
            break;
          case 4:
            if ((flags & 0x4) != 0) {
              break;
            }
            if ((speed += 0) <= 0) {
              break;
            }
            speed = 0;
            state = 0;
            flags |= 2;
            break;
          // The sign test is reversed here: state goes to 0 only when speed is negative.
          case 8:
          case 13:
            if ((flags & 0x4) != 0) {
              break;
            }
            if ((speed -= 0) >= 0) {
              break;
            }
            speed = 0;
            state = 0;
            flags |= 2;
            break;
          // These states zero speed and move to the next state, so each lasts one call.
          case 7:
          case 10:
          case 12:
            speed = 0;
            state += 1;
            break;
          case 14:
            break;
          case 11:
            if ((flags & 0x4) != 0) {
              break;
            }
            if ((speed += 0) <= 0) {
              break;
            }
            speed = 0;
            state = 14;
            flags |= 2;
            break;
          default:
            break;
        }

        // Uses state after the first switch, so a change made this call is drawn in the same
        // frame.
        switch (state) {
          case 6:
          case 8:
          case 9:
            screen.drawRect(0, 0, 0, speed, 0);
            if ((flags & 1) != 0) {
              // With speed 5 this shifts by 2 on both axes, and the matching translate below
              // shifts back by 2.
              screen.translate((0 + speed - 3), (0 + speed - 3));
            }
            screen.drawRect(0, (0 - speed), 0, speed, 0);
            if ((flags & 1) != 0) {
              screen.translate((0 - speed + 3), (0 - speed + 3));
            }
            break;
          case 11:
            screen.drawRect(0, (0 - speed) >> 1, 0, speed, 0);
            break;
          case 13:
          case 14:
            screen.drawRect(0, (0 - speed) >> 1, 0, speed, 0);
            break;
          default:
            break;
        }
      }
    } else if (mode == 11) {
      screen.fillRect(0, 0, Canvas.width, Canvas.height, 0);
    }
  }
}
