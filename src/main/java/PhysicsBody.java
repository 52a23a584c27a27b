/**
 * Moves a round body in 14-bit fixed point and resolves hits between pairs of bodies. In each
 * step, setAccel and applyDrag change velocity, and computeStep turns velocity into stepDelta for
 * dt and stores dt. collide sweeps this body's step against another, trims both steps to close the
 * gap, splits an impulse by inverse radius and sets the other body's animation. move adds
 * stepDelta to the position and re-enables collisions, so collide needs computeStep to have run
 * first. Static counters record why collide skipped a pair, and clearState resets them.
 */
public final class PhysicsBody
{
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int angle;
  public int angularVel;
  public int accelX;
  public int accelY;
  public int angularAccel;
  public int size;
  public int radius;
  public byte index;
  public byte group;
  public byte animation;
  public boolean slowFall;
  public boolean flagged;
  public boolean collided;
  public boolean falling;
  public byte side;
  /**
   * Displacement for the current step: computeStep sets it, collide rescales it, and move and
   * collide add it to the position.
   */
  public int[] stepDelta;
  public boolean fallen;

  private int[] diff;
  private int[] relPos;
  private int[] relVel;
  private int[] impulse;
  private int age;
  private int contactId;
  /**
   * Group of the last body that hit this one. collide skips a pair when it equals the other body's
   * group, and move resets it to -1. It starts at 0, so before the first move a body skips group-0
   * bodies.
   */
  private int lastGroup;
  /**
   * dt from the last computeStep, reused by collide to recompute both steps after an impulse.
   */
  private int timeScale;

  private static int skipDistant;
  private static int skipSameGroup;
  private static int skipZero;
  private static int skipOther;

  public PhysicsBody(int x, int y, int size, int radius)
  {
    this.posX = x;
    this.angle = 0;
    this.posY = y;
    this.size = size;
    this.radius = radius;
    this.stepDelta = new int[2];
    this.diff = new int[2];
    this.relPos = new int[2];
    this.relVel = new int[2];
    this.impulse = new int[2];
    this.fallen = false;
    this.slowFall = false;
    this.age = 0;
  }

  public final void setAccel(int ax, int angular, int ay, int dt)
  {
    // angularAccel is stored so that computeStep adds it to angularVel once more for its own dt.
    this.accelX = ax;
    this.angularAccel = angular;
    this.accelY = ay;
    // Acceleration is integrated over dt, where 16384 is one time unit.
    this.velX += GameCanvas.fixedMultiply(this.accelX, dt);
    this.angularVel += GameCanvas.fixedMultiply(this.angularAccel, dt);
    this.velY += GameCanvas.fixedMultiply(this.accelY, dt);
  }

  public final void applyDrag(int drag, int dt)
  {
    // Drag applies only while angle is 0, e.g. drag 1638 with dt 16384 removes a tenth of each
    // velocity component.
    if (this.angle == 0)
    {
      this.velX -= GameCanvas.fixedMultiply(GameCanvas.fixedMultiply(drag, dt), this.velX);
      this.velY -= GameCanvas.fixedMultiply(GameCanvas.fixedMultiply(drag, dt), this.velY);
    }
  }

  // Fast approximation of the vector length from the larger and smaller component.
  private static final int approxLength(int x, int y)
  {
    int i = x < 0 ? -x : x;
    int j = y < 0 ? -y : y;
    if (i < j)
    {
      int k = i;
      i = j;
      j = k;
    }
    // Weights the larger component by 246/256 and the smaller by 102/256, e.g. (30000, 40000)
    // gives 50390 where the exact length is 50000.
    return (i << 8) + (i << 3) - (i << 4) - (i << 1) + (j << 7) - (j << 5) + (j << 3) - (j << 1) >> 8;
  }

  private static final int dot(int[] a, int[] b)
  {
    return GameCanvas.fixedMultiply(a[0], b[0]) + GameCanvas.fixedMultiply(a[1], b[1]);
  }

  private static void normalize(int[] v)
  {
    // A zero vector stays zero because fixedDivide returns 0 for a zero numerator. A unit axis
    // such as (16384, 0) comes out about 17050, since its approximate length is 15744.
    int length = approxLength(v[0], v[1]);
    v[0] = GameCanvas.fixedDivide(v[0], length);
    v[1] = GameCanvas.fixedDivide(v[1], length);
  }

  private static int checkCount = 0;

  public final int collide(PhysicsBody other)
  {
    checkCount++;
    if ((this.lastGroup == other.group))
    {
      skipSameGroup += 1;
      return 0;
    }
    int step = approxLength(this.stepDelta[0], this.stepDelta[1]);
    if (step == 0)
    {
      skipZero += 1;
      return 0;
    }
    // Bodies touch when the distance between centres reaches the sum of their sizes.
    int contactDistance = this.size + other.size;
    int distance = approxLength(other.posX - this.posX, other.posY - this.posY);
    // contactDistance - 256 is the touching distance with a small tolerance, and the same threshold
    // is used in the sweep.
    if (step < distance - (contactDistance - 256))
    {
      skipDistant += 1;
      return 0;
    }
    // Relative step: how far this body moves with respect to the other during this step.
    this.diff[0] = (this.stepDelta[0] - other.stepDelta[0]);
    this.diff[1] = (this.stepDelta[1] - other.stepDelta[1]);
    int startDistance = -1;
    // Integer division can drop up to 15 units per axis. Only this body's point advances; the
    // other body stays put. The first sample is kept as startDistance.
    int subStepX = this.diff[0] / 16;
    int subStepY = this.diff[1] / 16;
    int px = this.posX;
    int py = this.posY;
    int hit = 0;
    // Sweep the relative motion in 16 sub-steps looking for an overlap.
    for (int sample=0;sample< 16 ;sample++)
    {
      int sampleDistance = approxLength(other.posX - px, other.posY - py);
      if (startDistance == -1) startDistance = sampleDistance;
      // A hit is taken at the first sample closer than the touching distance.
      if (sampleDistance < contactDistance - 256)  {
        hit = 1; break; }
      px += subStepX;
      py += subStepY;
    }
    if (hit != 0)
    {
      // Marking the other body keeps it from colliding back with this group until it moves.
      other.lastGroup = this.group;
      other.collided = true;

      // gap is what remains between the bodies. The body with the longer step takes its normalized
      // length times gap, roughly all of it, and the other takes the rest.
      int gap = startDistance - contactDistance;
      // gap is negative when the bodies already overlap at the first sample, so the scaled steps
      // then point backwards and push the bodies apart.
      int ownLonger = 0;
      int ownStep = approxLength(this.stepDelta[0], this.stepDelta[1]);
      int otherStep = approxLength(other.stepDelta[0], other.stepDelta[1]);
      if (ownStep >= otherStep) {
        ownLonger = 1;
      }  else {
        ownLonger = 0;
      }
      // A zero step stays zero after normalizing, so a resting body gets no displacement whatever
      // its share.
      normalize(this.stepDelta);
      normalize(other.stepDelta);
      int ownShare;
      int otherShare;
      if (ownLonger != 0)
      {
        ownShare = GameCanvas.fixedMultiply(approxLength(this.stepDelta[0], this.stepDelta[1]), gap);
        otherShare = gap - ownShare;
      }
      else
      {
        otherShare = GameCanvas.fixedMultiply(approxLength(other.stepDelta[0], other.stepDelta[1]), gap);
        ownShare = gap - otherShare;
      }

      this.stepDelta[0] = GameCanvas.fixedMultiply(this.stepDelta[0], ownShare);
      this.stepDelta[1] = GameCanvas.fixedMultiply(this.stepDelta[1], ownShare);

      other.stepDelta[0] = GameCanvas.fixedMultiply(other.stepDelta[0], otherShare);
      other.stepDelta[1] = GameCanvas.fixedMultiply(other.stepDelta[1], otherShare);

      this.posX += this.stepDelta[0];
      this.posY += this.stepDelta[1];
      other.posX += other.stepDelta[0];
      other.posY += other.stepDelta[1];

      this.relPos[0] = (other.posX - this.posX);
      this.relPos[1] = (other.posY - this.posY);
      this.relVel[0] = (other.velX - this.velX);
      this.relVel[1] = (other.velY - this.velY);

      // Any hit marks the other body fallen, whether or not an impulse follows.
      other.fallen = true;

      // Negative when relative velocity points against relative position, that is, when the gap is
      // closing.
      int vdp = dot(this.relVel, this.relPos);

      // Only bodies moving towards each other exchange an impulse.
      if (vdp < 0)
      {
        int ldp = dot(this.relPos, this.relPos);

        // -1.5 in 14-bit fixed point.
        int restitution = -24576;

        int proj = vdp;

        // fraction is the relative velocity projected on the contact line divided by the squared
        // distance. The impulse is -1.5 times that projection along relPos.
        int fraction = GameCanvas.fixedDivide(proj, ldp);
        int timeProj = GameCanvas.fixedMultiply(fraction, this.relPos[0]);
        this.impulse[0] = GameCanvas.fixedMultiply(restitution, timeProj);

        timeProj = GameCanvas.fixedMultiply(fraction, this.relPos[1]);
        this.impulse[1] = GameCanvas.fixedMultiply(restitution, timeProj);

        // Inverse radii split the impulse, e.g. radius 16384 against 32768 gives rA 16384 and rB
        // 8192, so this body takes 2/3 and the other 1/3.
        int rA = GameCanvas.fixedDivide(16384, this.radius);
        int rB =  GameCanvas.fixedDivide(16384, other.radius);

        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[0], rA), rA + rB);
        this.velX -= vdp;
        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[1], rA), rA + rB);
        this.velY -= vdp;

        int oldX = other.velX;
        int oldY = other.velY;

        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[0], rB), rA + rB);
        other.velX += vdp;
        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[1], rB), rA + rB);
        other.velY += vdp;

        // Animation is chosen only for an idle body, from the size of its velocity change. Above
        // 45000 it gives 1, unless the new velY lies within ldp/256 of ldp. Between 5000 and 45000
        // it gives 3 (side 1) when this body is to the right, otherwise 2 (side 0). At 5000 or
        // less it stays 4.
        if (other.animation == 0)
        {
          other.animation = 4;

          vdp = oldX - other.velX;
          int vdp2 = oldY - other.velY;

          if (vdp < 0) vdp = -vdp;
          if (vdp2 < 0) vdp2 = -vdp2;
          ldp = approxLength(vdp, vdp2);

          if (ldp > 45000)
          {
            other.animation = 1;

            proj = ldp - other.velY;
            if (proj < 0) proj = -proj;

            if (proj < ldp >> 8)
              ldp = 45000;
          }

          if (ldp <= 45000 && ldp > 5000) {
            if (this.posX > other.posX)
            {
              other.animation = 3;
              other.side = 1;
            }
            else
            {
              other.animation = 2;
              other.side = 0;
            }
          }
        }

        // Velocities changed, so both steps are rebuilt with this body's stored dt.
        computeStep(this.timeScale);
        other.computeStep(this.timeScale);
      }
      // A hit reports 1 even when the bodies were separating and no impulse was exchanged.
      return 1;
    }
    return 0;
  }
  
  public final void computeStep(int dt)
  {
    this.stepDelta[0] = GameCanvas.fixedMultiply(this.velX, dt);
    this.stepDelta[1] = GameCanvas.fixedMultiply(this.velY, dt);
    // A flagged body never moves vertically.
    if (this.flagged)
      this.stepDelta[1] = 0;
    // Animation 1 drops to 2 + side once the vertical step falls below 163, e.g. side 1 gives 3.
    if ((this.stepDelta[1] < 163) && (this.animation == 1))
      this.animation = (byte)(2 + this.side);
    this.angularVel += GameCanvas.fixedMultiply(this.angularAccel, dt);
    this.timeScale = dt;
  }

  public final int move(boolean unused, int scale)
  {
    this.posX += this.stepDelta[0];
    this.posY += this.stepDelta[1];
    this.angle += this.angularVel;
    // Counts as moving when either step component is beyond ±256.
    boolean moving = this.stepDelta[0] < -256 || this.stepDelta[0] > 256
        || this.stepDelta[1] < -256 || this.stepDelta[1] > 256;
    // Reset so that collide checks this body against every group again in the next step.
    this.lastGroup = -1;
    return moving ? 1 : 0;
  }

  public final void clearState()
  {
    // Clears motion and flags but keeps position, angle, stepDelta, fallen and lastGroup. The
    // static counters are shared, so this also resets them for every body.
    this.accelX = 0;
    this.angularAccel = 0;
    this.accelY = 0;
    this.velX = 0;
    this.angularVel = 0;
    this.velY = 0;
    this.age = 0;
    this.contactId = -1;
    this.collided = false;
    this.animation = 0;
    this.falling = false;
    this.flagged = false;
    skipDistant = 0;
    skipSameGroup = 0;
    skipZero = 0;
    skipOther = 0;
    checkCount = 0;
  }
}
