/*
 * Drives a ball actor through a timed state machine: state 0 waits, state 1 travels in one of
 * twelve fixed directions, state 2 homes in on the hero, and state 3 plays a strike animation
 * after which hasScored turns true. update advances the lastTick clock and measures every state
 * timeout against lastChange, which each transition and bounce resets. Movement goes through
 * game.moveWithCollisions, whose low six bits report what was hit and decide whether the ball
 * bounces or is stunned. resetTimer puts the ball back on its grid cell in state 0, and
 * applyDifficulty scales the speed used for all later velocities.
 */
package app;

import unnamed.FrameTable;
import unnamed.Point;

public final class Ball extends Actor {
  /**
   * Value of lastTick at the most recent state change or bounce; all timeouts count from here.
   */
  private long lastChange;
  private int currentSpeed;
  private int initialSpeed;
  private int dx;
  private int dy;
  /**
   * Set once the strike animation has looped at least once; cleared only by resetTimer.
   */
  private boolean scored;
  private boolean controlled;
  /**
   * Set when a chasing ball hits code 3 or 4; blocks chasing until the ball has been in state 1
   * for more than 1000 ms.
   */
  private boolean stunned;

  public Ball(FrameTable table, int width, int height, int speed, int offsetX, int offsetY, boolean controlled) {
    super(width, height, 0, table, offsetX, offsetY, false);
    this.lastChange = System.currentTimeMillis();
    this.initialSpeed = speed;
    this.currentSpeed = this.initialSpeed;
    this.controlled = controlled;
  }

  public final void update(long delta) {
    this.lastTick += delta;
    long sinceChange = this.lastTick - this.lastChange;

    // chase the hero while it is close enough
    if (!this.stunned && this.state != 3 && (
      this.state == 1 || this.state == 2 || (this.state == 0 && sinceChange > 1000L))) {

      boolean chasing = false;
      Hero hero = game.getHero();
      // Assignment inside the test: chasing starts true only if the hero is active.
      if (chasing = hero.isActive()) {
        Point heroCenter = hero.getPath();
        Point center = getPath();
        int relDistX = heroCenter.getX() - center.getX();
        int relDistY = heroCenter.getY() - center.getY();

        int sqrDistX = relDistX * relDistX;
        int sqrDistY = relDistY * relDistY;
        // Coinciding centres count as length 1, so the ball stays in the chase without a step.
        int sqrLength = Math.max(sqrDistX + sqrDistY, 1);
        // Chase only within a squared distance under 10000, that is, closer than 100 pixels;
        // farther away the chase is dropped.
        if (sqrLength < 10000) {
          // Speed is split by each axis's share of the squared distance, then the sign is
          // restored. Example: speed 10 and offset (30, 40) give 10*900*100/2500/100 = 3 and
          // 10*1600*100/2500/100 = 6.
          this.dx = this.currentSpeed * sqrDistX * 100 / sqrLength / 100;
          if (relDistX < 0) this.dx = -this.dx;
          this.dy = this.currentSpeed * sqrDistY * 100 / sqrLength / 100;
          if (relDistY < 0) this.dy = -this.dy;
          // The second argument is dx > 0, so the flag follows horizontal direction.
          setState(2, (this.dx > 0), true);
        } else {
          chasing = false;
        }
      }
      // A chase that ends, with the hero inactive or too far, drops to state 0 and restarts the
      // wait.
      if (!chasing && this.state == 2) {
        setState(0, this.mirrored, true);
        this.lastChange = this.lastTick;
      }
    }

    // Recomputed because the chase block may have just reset lastChange.
    sinceChange = this.lastTick - this.lastChange;
    switch (this.state) {
      case 0:
        // After more than 1500 ms of waiting, pick a direction and switch to state 1.
        if (sinceChange > 1500L) {
          // pick one of twelve random directions
          int variant = Midlet.nextInt() % 12;

          // Components are speed/2, speed*86/100 and speed*72/100, where 72 is built as 64 + 8 by
          // shifts. Example for speed 10: case 0 gives (5, -8), case 1 gives (7, -7). Note that
          // -speed >> 1 shifts the negated value, so speed 11 gives -6.
          switch (variant) {
            case 0:
              this.dx = this.currentSpeed >> 1;
              this.dy = -(this.currentSpeed * 86) / 100;
              break;
            case 1:
              this.dx = ((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              this.dy = -((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              break;
            case 2:
              this.dx = (this.currentSpeed * 86) / 100;
              this.dy = -this.currentSpeed >> 1;
              break;
            case 3:
              this.dx = (this.currentSpeed * 86) / 100;
              this.dy = this.currentSpeed >> 1;
              break;
            case 4:
              this.dx = ((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              this.dy = ((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              break;
            case 5:
              this.dx = this.currentSpeed >> 1;
              this.dy = (this.currentSpeed * 86) / 100;
              break;
            case 6:
              this.dx = -this.currentSpeed >> 1;
              this.dy = (this.currentSpeed * 86) / 100;
              break;
            case 7:
              this.dx = -((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              this.dy = ((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              break;
            case 8:
              this.dx = -(this.currentSpeed * 86) / 100;
              this.dy = this.currentSpeed >> 1;
              break;
            case 9:
              this.dx = -(this.currentSpeed * 86) / 100;
              this.dy = -this.currentSpeed >> 1;
              break;
            case 10:
              this.dx = -((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              this.dy = -((this.currentSpeed << 6) + (this.currentSpeed << 3)) / 100;
              break;
            case 11:
              this.dx = -this.currentSpeed >> 1;
              this.dy = -(this.currentSpeed * 86) / 100;
              break;
            // Any other variant keeps the previous dx and dy.
            default:
              break;
          }

          setState(1, (this.dx > 0), true);
          this.lastChange = this.lastTick;
        }
        break;
      case 1:
      case 2:
        // A stun wears off only in state 1, more than 1000 ms after the last change.
        if (this.state == 1 && this.stunned && sinceChange > 1000L) {
          this.stunned = false;
        }
        // State 1 ends after 10 s, or after 6 s when a random roll passes; state 2 ends after 10
        // s. Both go back to waiting in state 0.
        if ((this.state == 1 && (sinceChange > 10000L || (sinceChange > 6000L && Midlet.nextInt() % 500 > 400))) || (this.state == 2 && sinceChange > 10000L)) {

          setState(0, this.mirrored, true);
          this.lastChange = this.lastTick;
          break;
        }
        // The low six bits of the result identify the collision; zero means the move was free.
        int ret = game.moveWithCollisions(this, this.dx, this.dy);
        if ((ret & 0x3F) != 0) {
          switch (ret & 0x3F) {
            // Code 1 reverses vertical motion; code 2 reverses horizontal motion and flips the
            // facing flag.
            case 1:
              setState(1, this.mirrored, true);
              this.dy = -this.dy;
              break;
            case 2:
              setState(1, !this.mirrored, true);
              this.dx = -this.dx;
              break;
            case 3:
            case 4:
              // Codes 3 and 4 stun a chasing ball and stop it; otherwise they bounce like codes 1
              // and 2.
              if (this.state == 2) {
                this.stunned = true;
                setState(0, this.mirrored, false);
                break;
              }
              if ((ret & 0x3F) == 3) {
                setState(1, this.mirrored, true);
                this.dy = -this.dy; break;
              }
              setState(1, !this.mirrored, true);
              this.dx = -this.dx;
              break;
          }

          // Any collision restarts the timeout clock.
          this.lastChange = this.lastTick;
        }
        break;
    }

    this.sprite.update(this.lastTick);

    // The strike counts as finished once the sprite has looped at least once.
    if (this.state == 3 && this.sprite.getLoopCount() > 0) this.scored = true;

  }

  public final void applyDifficulty(int difficulty) {
    // Each difficulty step removes 5% of the initial speed: initial 10 at difficulty 4 gives
    // 10*80/100 = 8; difficulty 20 yields zero.
    this.currentSpeed = this.initialSpeed * (100 - difficulty * 5) / 100;
  }

  public final void strikeAt(int xPos, int yPos) {
    // Moving by the difference from the current position places the ball at (xPos, yPos) before
    // the strike state starts.
    moveBy(xPos - this.position.getX(), yPos - this.position.getY());
    setState(3, this.mirrored, true);
  }

  public final boolean hasScored() {
    return this.scored;
  }

  public final boolean isControlled() {
    return this.controlled;
  }

  public final void resetTimer() {
    super.resetTimer();
    this.scored = false;
    // Returns the ball to its grid cell in the waiting state, with the timeout clock restarted.
    setCell(gridX, gridY);
    setState(0, false, true);
    this.lastChange = this.lastTick;
    this.stunned = false;
  }
}
