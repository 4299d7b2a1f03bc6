/*
 * Stationary actor that reacts to contact by kind: kinds 1 and 2 give the hero an effect, kind 4
 * switches to state 1 and returns 2, kind 5 returns 1, and kind 3 is knocked out by a chasing,
 * uncontrolled ball, which then strikes at its spot. State 1 stops further reactions; done records
 * a hero contact.
 */
package app;

import unnamed.FrameTable;

public final class Trigger extends Actor {
  private byte kind;
  private boolean done;

  public Trigger(FrameTable table, byte kind, int width, int height, int offsetX, int offsetY, boolean solid) {
    super(width, height, 0, table, offsetX, offsetY, solid);
    this.kind = kind;
  }

  public final boolean isPickup() {
    if (this.kind == 1 || this.kind == 2) return true;
    return false;
  }

  public final void update(long delta) {
    this.lastTick += delta;
    this.sprite.update(this.lastTick);
  }

  public final boolean isComplete() {
    if (this.state == 1) return true;
    return false;
  }

  public final boolean isTriggered() {
    return this.done;
  }

  public final int collide(Actor other) {
    if (this.state == 1) return 0;
    if (other instanceof Hero) {
      Hero target = (Hero)other;
      switch (this.kind) {
        case 1:
          target.activateEffect(1);
          this.done = true;
          break;
        case 2:
          target.activateEffect(0);
          this.done = true;
          break;
        case 3:
          break;
        case 4:
          setState(1, this.mirrored, true);
          return 2;
        case 5:
          this.done = true;
          return 1;
        default:
          break;
      }

      return 0;
    }
    // Every collider that is not the hero is treated as a ball.
    Ball b = (Ball)other;
    // Only a ball in its chase state, and not controlled, sets off a trigger.
    if (b.state != 2 || b.isControlled()) return 0;
    switch (this.kind) {
      case 3:
        setState(1, this.mirrored, true);
        // Registered as an obstacle and removed from play before the ball jumps to its position.
        game.appendObstacle(this);
        game.removeObject(this);
        b.strikeAt(this.position.getX(), this.position.getY());
        break;
      case 4:
        break;
      default:
        break;
    }
    return 0;
  }

  public final void resetTimer() {
    super.resetTimer();
    this.done = false;
    setState(0, false, true);
  }
}
