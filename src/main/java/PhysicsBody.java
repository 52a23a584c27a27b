/**
 * Disc body in 14-bit fixed point. computeStep turns velocity into stepDelta, collide may shorten
 * or redirect the steps, and move applies them.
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
  public int[] stepDelta;
  public boolean fallen;

  private int[] diff;
  private int[] relPos;
  private int[] relVel;
  private int[] impulse;
  private int age;
  private int contactId;
  private int lastGroup;
  private int timeScale;

  /**
   * Diagnostic counters only. reset clears them; they never affect motion.
   */
  private static int skipDistant;
  private static int skipSameGroup;
  private static int skipZero;
  private static int skipOther;

  public PhysicsBody(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.posX = paramInt1;
    this.angle = 0;
    this.posY = paramInt2;
    this.size = paramInt3;
    this.radius = paramInt4;
    this.stepDelta = new int[2];
    this.diff = new int[2];
    this.relPos = new int[2];
    this.relVel = new int[2];
    this.impulse = new int[2];
    this.fallen = false;
    this.slowFall = false;
    this.age = 0;
  }

  public final void setAccel(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.accelX = paramInt1;
    this.angularAccel = paramInt2;
    this.accelY = paramInt3;
    // Acceleration is integrated over paramInt, where 16384 is one time unit.
    this.velX += GameCanvas.fixedMultiply(this.accelX, paramInt4);
    this.angularVel += GameCanvas.fixedMultiply(this.angularAccel, paramInt4);
    this.velY += GameCanvas.fixedMultiply(this.accelY, paramInt4);
  }

  public final void applyDrag(int paramInt1, int paramInt2)
  {
    // Drag applies only while angle is 0. A product of 8192 (0.5) removes half the velocity.
    if (this.angle == 0)
    {
      this.velX -= GameCanvas.fixedMultiply(GameCanvas.fixedMultiply(paramInt1, paramInt2), this.velX);
      this.velY -= GameCanvas.fixedMultiply(GameCanvas.fixedMultiply(paramInt1, paramInt2), this.velY);
    }
  }

  // Fast approximation of the vector length from the larger and smaller component.
  private static final int approxLength(int paramInt1, int paramInt2)
  {
    int i = paramInt1 < 0 ? -paramInt1 : paramInt1;
    int j = paramInt2 < 0 ? -paramInt2 : paramInt2;
    if (i < j)
    {
      int k = i;
      i = j;
      j = k;
    }
    // Weights are about 246/256 on the larger component and 102/256 on the smaller, e.g. (300,
    // 400) gives 503 against the true 500.
    return (i << 8) + (i << 3) - (i << 4) - (i << 1) + (j << 7) - (j << 5) + (j << 3) - (j << 1) >> 8;
  }

  private static final int dot(int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
    return GameCanvas.fixedMultiply(paramArrayOfInt1[0], paramArrayOfInt2[0]) + GameCanvas.fixedMultiply(paramArrayOfInt1[1], paramArrayOfInt2[1]);
  }

  private static void normalize(int[] paramArrayOfInt)
  {
    // The result is only near 16384 long. A zero vector stays zero, since fixedDivide(0, 0)
    // returns 0.
    int i = approxLength(paramArrayOfInt[0], paramArrayOfInt[1]);
    paramArrayOfInt[0] = GameCanvas.fixedDivide(paramArrayOfInt[0], i);
    paramArrayOfInt[1] = GameCanvas.fixedDivide(paramArrayOfInt[1], i);
  }

  private static int checkCount = 0;

  /**
   * Returns 1 on contact. Early outs: same group as the last hit this frame (move resets
   * lastGroup), a zero own step, or a gap too wide for this step to cover.
   */
  public final int collide(PhysicsBody paramPhysicsBody)
  {
    checkCount++;
    if ((this.lastGroup == paramPhysicsBody.group))
    {
      skipSameGroup += 1;
      return 0;
    }
    int i = approxLength(this.stepDelta[0], this.stepDelta[1]);
    if (i == 0)
    {
      skipZero += 1;
      return 0;
    }
    int j = this.size + paramPhysicsBody.size;
    int n = approxLength(paramPhysicsBody.posX - this.posX, paramPhysicsBody.posY - this.posY);
    // j - 256 is the contact distance with a small tolerance, and the same threshold is used in
    // the sweep.
    if (i < n - (j - 256))
    {
      skipDistant += 1;
      return 0;
    }
    this.diff[0] = (this.stepDelta[0] - paramPhysicsBody.stepDelta[0]);
    this.diff[1] = (this.stepDelta[1] - paramPhysicsBody.stepDelta[1]);
    int i1 = -1;
    // Integer division can drop up to 15 units per axis. Only this body's point advances; the
    // other body stays put. The first sample, i1, is the starting distance.
    int i2 = this.diff[0] / 16;
    int i3 = this.diff[1] / 16;
    int px = this.posX;
    int py = this.posY;
    int i4 = 0;
    // Sweep the relative motion in 16 sub-steps looking for an overlap.
    for (int i5=0;i5< 16 ;i5++)
    {
      int m = approxLength(paramPhysicsBody.posX - px, paramPhysicsBody.posY - py);
      if (i1 == -1) i1 = m;
      if (m < j - 256)  {
        i4 = 1; break; }
      px += i2;
      py += i3;
    }
    if (i4 != 0)
    {
      paramPhysicsBody.lastGroup = this.group;
      paramPhysicsBody.collided = true;

      // j6 is the remaining gap. The body with the longer step takes its normalized length times
      // j6, roughly all of it, and the other takes the rest.
      int j6 = i1 - j;
      int j7 = 0;
      int jj7 = approxLength(this.stepDelta[0], this.stepDelta[1]);
      int jj8 = approxLength(paramPhysicsBody.stepDelta[0], paramPhysicsBody.stepDelta[1]);
      if (jj7 >= jj8) {
        j7 = 1;
      }  else {
        j7 = 0;
      }
      normalize(this.stepDelta);
      normalize(paramPhysicsBody.stepDelta);
      int ownShare;
      int otherShare;
      if (j7 != 0)
      {
        ownShare = GameCanvas.fixedMultiply(approxLength(this.stepDelta[0], this.stepDelta[1]), j6);
        otherShare = j6 - ownShare;
      }
      else
      {
        otherShare = GameCanvas.fixedMultiply(approxLength(paramPhysicsBody.stepDelta[0], paramPhysicsBody.stepDelta[1]), j6);
        ownShare = j6 - otherShare;
      }

      // Rescaled steps are applied at once, bringing both bodies to about contact distance.
      this.stepDelta[0] = GameCanvas.fixedMultiply(this.stepDelta[0], ownShare);
      this.stepDelta[1] = GameCanvas.fixedMultiply(this.stepDelta[1], ownShare);

      paramPhysicsBody.stepDelta[0] = GameCanvas.fixedMultiply(paramPhysicsBody.stepDelta[0], otherShare);
      paramPhysicsBody.stepDelta[1] = GameCanvas.fixedMultiply(paramPhysicsBody.stepDelta[1], otherShare);

      this.posX += this.stepDelta[0];
      this.posY += this.stepDelta[1];
      paramPhysicsBody.posX += paramPhysicsBody.stepDelta[0];
      paramPhysicsBody.posY += paramPhysicsBody.stepDelta[1];

      this.relPos[0] = (paramPhysicsBody.posX - this.posX);
      this.relPos[1] = (paramPhysicsBody.posY - this.posY);
      this.relVel[0] = (paramPhysicsBody.velX - this.velX);
      this.relVel[1] = (paramPhysicsBody.velY - this.velY);

      paramPhysicsBody.fallen = true;

      int vdp = dot(this.relVel, this.relPos);

      // Only bodies moving towards each other exchange an impulse.
      if (vdp < 0)
      {
        int ldp = dot(this.relPos, this.relPos);

        // This equals -1.5 in this fixed-point format.
        int restitution = -24576;

        int proj = vdp;

        // The impulse is restitution * (relVel·relPos / relPos·relPos) * relPos, the relative
        // velocity projected onto the contact line.
        int fraction = GameCanvas.fixedDivide(proj, ldp);
        int timeProj = GameCanvas.fixedMultiply(fraction, this.relPos[0]);
        this.impulse[0] = GameCanvas.fixedMultiply(restitution, timeProj);

        timeProj = GameCanvas.fixedMultiply(fraction, this.relPos[1]);
        this.impulse[1] = GameCanvas.fixedMultiply(restitution, timeProj);

        // Inverse radii act as weights. With equal radii, each body takes half the impulse; the
        // smaller body takes more.
        int rA = GameCanvas.fixedDivide(16384, this.radius);
        int rB =  GameCanvas.fixedDivide(16384, paramPhysicsBody.radius);

        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[0], rA), rA + rB);
        this.velX -= vdp;
        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[1], rA), rA + rB);
        this.velY -= vdp;

        int oldX = paramPhysicsBody.velX;
        int oldY = paramPhysicsBody.velY;

        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[0], rB), rA + rB);
        paramPhysicsBody.velX += vdp;
        vdp = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(this.impulse[1], rB), rA + rB);
        paramPhysicsBody.velY += vdp;

        // Only a body in state 0 is classified, so the first hit decides. A speed change above
        // 45000 gives state 1, unless it nearly equals velY. A change in (5000, 45000] gives 3 and
        // side 1 if the hitter is to the right, else 2 and side 0. Otherwise the state is 4.
        if (paramPhysicsBody.animation == 0)
        {
          paramPhysicsBody.animation = 4;

          vdp = oldX - paramPhysicsBody.velX;
          int vdp2 = oldY - paramPhysicsBody.velY;

          if (vdp < 0) vdp = -vdp;
          if (vdp2 < 0) vdp2 = -vdp2;
          ldp = approxLength(vdp, vdp2);

          if (ldp > 45000)
          {
            paramPhysicsBody.animation = 1;

            proj = ldp - paramPhysicsBody.velY;
            if (proj < 0) proj = -proj;

            if (proj < ldp >> 8)
              ldp = 45000;
          }

          if (ldp <= 45000 && ldp > 5000) {
            if (this.posX > paramPhysicsBody.posX)
            {
              paramPhysicsBody.animation = 3;
              paramPhysicsBody.side = 1;
            }
            else
            {
              paramPhysicsBody.animation = 2;
              paramPhysicsBody.side = 0;
            }
          }
        }

        // Steps are recomputed from the new velocities with this body's stored timeScale, so the
        // rest of the frame uses post-impact motion.
        computeStep(this.timeScale);
        paramPhysicsBody.computeStep(this.timeScale);
      }
      return 1;
    }
    return 0;
  }
  
  public final void computeStep(int paramInt)
  {
    this.stepDelta[0] = GameCanvas.fixedMultiply(this.velX, paramInt);
    this.stepDelta[1] = GameCanvas.fixedMultiply(this.velY, paramInt);
    // Flagged bodies never move along y.
    if (this.flagged)
      this.stepDelta[1] = 0;
    // State 1 becomes 2 + side once the y step falls below 163.
    if ((this.stepDelta[1] < 163) && (this.animation == 1))
      this.animation = (byte)(2 + this.side);
    this.angularVel += GameCanvas.fixedMultiply(this.angularAccel, paramInt);
    this.timeScale = paramInt;
  }

  public final int move(boolean paramBoolean, int paramInt)
  {
    this.posX += this.stepDelta[0];
    this.posY += this.stepDelta[1];
    this.angle += this.angularVel;
    // Reports movement while either step component exceeds 256 in magnitude. Clearing lastGroup
    // lets any group collide again.
    int i = this.stepDelta[0] < -256 ? 1 : 0;
    int j = this.stepDelta[0] > 256 ? 1 : 0;
    int k = this.stepDelta[1] < -256 ? 1 : 0;
    int m = this.stepDelta[1] > 256 ? 1 : 0;
    boolean bool = (i != 0) || (j != 0) || (k != 0) || (m != 0);
    this.lastGroup = -1;
    return bool ? 1 : 0;
  }

  public final void clearState()
  {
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
    // The counters are static, so resetting any one body clears them for all bodies.
    skipDistant = 0;
    skipSameGroup = 0;
    skipZero = 0;
    skipOther = 0;
    checkCount = 0;
  }
}
