/**
 * One member of the population: its life, its body on the map (actor) and its route and work.
 * <p>
 * Time is counted in ticks of GameState.minutesPerTick minutes. update adds the ticks that have
 * passed to lifespan, and GameState's aging loop then steps age up to it, so between waves age and
 * lifespan are equal; 20 ticks are a year and 360 (18 years) make a unit grown. The actor stands on
 * tile (tileX, tileY) and is drawn in the row above, the cell (tileX, tileY + 1) that every tile
 * test reads. Walking works in map pixels x = tileX * 16 + offsetX and h = tileY * 16 + offsetY
 * (h grows upward); a unit stands at offset (8, 7).
 */
final class Unit {
   /** Walking speed in pixels per second. */
   private static final int SPEED = 24;
   /** Dead bodies lie this long before they are carried off along route 95. */
   private static final int BODY_MS = 30000;
   /** Per job 0-15, the type of the object it works at (0: none). */
   private static final byte[] JOB_TYPES = {0, 3, 0, 0, 21, 0, 0, 0, 2, 15, 16, 17, 18, 11, 28, 23};
   /** Skill points at which the first, second and third skill icon lights up. */
   private static final int[] SKILL_STEPS = {1, 100, 300};
   private static final String[] NAMES = {"TALA", "KOA", "NAYA", "SEKO", "MIKA", "ORI", "LUMA", "TAVI", "RENO",
         "ISKA", "PAKO", "NUKA", "EYA", "DUMA", "KIRI", "SOLA", "BAKU", "YANI", "TOMO", "ELKA", "ROKI", "VINA",
         "HESA", "ZURI", "MOKA", "ANU", "TEKO", "LIRA", "OKAN", "SAMI", "PELU", "WENA"};

   public Actor actor;
   public short age;
   public short lifespan;
   public int sickUntil;
   public int conceivedAt;
   public int parentIndex = -1;
   /** The look (see setLook); saved and loaded, so the side comes back with it. */
   public short level;
   /** Skill points per status 0-3 (the statuses of statusIcon and GameState.getCodeTier). */
   public short[] attributes = new short[4];
   public byte[] nameBytes = new byte[0];
   public long createdAt;
   public long lastTime;
   public boolean tagged;
   public boolean seen;
   /** Index into GameCanvas.indexOffsets of the program the unit runs, -1 for none. */
   public int pathNode = -1;
   /** Kind of the current route step (see Pathing.step), -1 for none. */
   public int step = -1;
   public int stepX;
   public int stepY;
   /** Milliseconds to wait before the route goes on, -1 for none. */
   public int delay = -1;
   public int job = -1;
   /** Text id of what the unit does, shown in the HUD bar (see prepareJob); -1 for none. */
   public int activity = -1;
   /** What the unit carries: 0 nothing, 1 food. */
   public int carriedObject;
   /** Length in ms of the job of the current kind-5 step, set by Pathing.step. */
   int jobTime;
   boolean roaming = true;

   private byte health = 100;
   private boolean sick;
   private byte litter;
   private int variant;
   private boolean removed;
   private boolean departed;
   private boolean stranded;
   private boolean inside;
   private long tickTimer;
   private boolean walking;
   private int walkX;
   private int walkH;
   private int nextX;
   private int nextH;
   private int walkTiles;
   private long walkBudget;
   /** The step kind whose action follows the walk: 3 enters, 5 starts the job. */
   private int afterWalk;
   private long workLeft;

   Unit(int tileX, int tileY, int kind, int side) {
      this(tileX, tileY, kind, side, (short) (kind == 1 ? 360 : 120));
   }

   /**
    * kind 1 is grown (actor type -1), 0 young (-5). Age and lifespan both start at lifespan.
    */
   Unit(int tileX, int tileY, int kind, int side, short lifespan) {
      this.lifespan = lifespan;
      age = lifespan;
      actor = Actor.create(0, kind == 1 ? -1 : -5);
      actor.sprite = Sprite.load(0);
      actor.prepare();
      actor.setTile(tileX, tileY + 1);
      actor.setOffset(8, 7);
      // Young looks are 4 (side 0) and 6 (side 1), the two that activateUnit never deals.
      setLook(kind == 1 ? grownLook(side) : 4 + 2 * side);
      createdAt = lastTime = GameState.gameTime;
      int first = Util.range(0, NAMES.length - 1);
      int n = 0;
      while (n < NAMES.length - 1 && GameState.hasUnitNamed(NAMES[(first + n) % NAMES.length])) {
         ++n;
      }
      setName(NAMES[(first + n) % NAMES.length]);
      setAnimation(0, true);
   }

   /**
    * Side 0 draws 0-3, side 1 draws 5-8 without 6, as GameState.activateUnit does.
    */
   private static int grownLook(int side) {
      int look;
      if (side == 0) {
         return Util.range(0, 3);
      }

      while ((look = Util.range(5, 8)) == 6) {
      }

      return look;
   }

   boolean exists() {
      return !removed;
   }

   /**
    * The unit stops existing and its actor leaves the map.
    */
   void remove() {
      removed = true;
      actor.setTile(-10, -10);
   }

   boolean isDead() {
      return health <= 0;
   }

   /**
    * Ends the unit's life: unborn children die with it, the count and the extinction test follow,
    * and the body lies for BODY_MS before it is carried off along route 95.
    */
   void die() {
      if (!Flags.extinct && GameState.checkExtinct(this)) {
         Flags.extinct = true;
         Dialog.clear();
         Dialog.rebuild();
      }

      health = 0;
      sick = false;
      litter = 0;
      conceivedAt = 0;
      resetTask();
      GameState.recountUnits();
      setTarget(95);
      delay = BODY_MS;
   }

   byte getHealth() {
      return health;
   }

   void setHealth(int h) {
      health = (byte) h;
   }

   /**
    * Adds delta, keeping health within 0-100.
    */
   void changeHealth(byte delta) {
      int h = health + delta;
      health = (byte) (h < 0 ? 0 : h > 100 ? 100 : h);
   }

   boolean isSick() {
      return sick;
   }

   /**
    * A new sickness lasts 20 to 60 ticks from the unit's age (GameState ends it once age passes
    * sickUntil).
    */
   void setSick(boolean s) {
      sick = s;
      if (s) {
         sickUntil = age + Util.range(20, 60);
      }
   }

   /**
    * Adds the whole ticks in elapsed (plus the remainder kept from earlier calls) to lifespan, and
    * marks the unit present at GameState.gameTime. Returns true once the unit is grown while its
    * actor still has the young type -5; activateUnit then gives it type -1.
    */
   boolean update(long elapsed) {
      long tick = 60000L * GameState.minutesPerTick;
      tickTimer += elapsed;
      lifespan += (short) (tickTimer / tick);
      tickTimer %= tick;
      lastTime = GameState.gameTime;
      return isGrown() && actor.getType() == -5;
   }

   boolean isGrown() {
      return lifespan >= 360;
   }

   void setMaturity(short years) {
      age = lifespan = (short) (years * 20);
   }

   /**
    * Makes the unit a newborn again (age 120).
    */
   void resetMaturity() {
      age = lifespan = 120;
   }

   byte getLitterSize() {
      return litter;
   }

   void setLitterSize(byte n) {
      litter = n;
   }

   /**
    * Side 0 has the looks 0-4, side 1 the looks 5-8.
    */
   int getSide() {
      return level < 5 ? 0 : 1;
   }

   void setLook(int l) {
      level = (short) l;
   }

   int getLook() {
      return level;
   }

   void setVariant(int v) {
      variant = v;
   }

   /**
    * A roaming unit strolls when no work fits it (Scheduler.assign).
    */
   void setRoaming(boolean r) {
      roaming = r;
   }

   void setName(String n) {
      nameBytes = n.getBytes();
   }

   String getName() {
      return new String(nameBytes);
   }

   void setAttribute(int i, short v) {
      attributes[i] = v;
   }

   /**
    * Adds d, keeping the points within 0-999.
    */
   void changeAttribute(int i, short d) {
      int v = attributes[i] + d;
      attributes[i] = (short) (v < 0 ? 0 : v > 999 ? 999 : v);
   }

   /**
    * A dead body that has been carried off the map (Pathing.finish). GameState removes it 360
    * ticks later.
    */
   boolean isDeparted() {
      return departed;
   }

   /**
    * The unit found no way on towards its step: every next tile was refused by
    * GameCanvas.canAdvance, or the walk took far too many tiles.
    */
   boolean isStranded() {
      return stranded && pathNode != -1 && !isDead() && !removed;
   }

   boolean canWork() {
      return isGrown() && !isDead() && !departed;
   }

   /**
    * Starts the current step: kinds 0, 3 and 5 first walk to (stepX, stepY) unless it is -1, -1,
    * then 3 enters the building and 5 starts the job; 4 leaves the building at (stepX, stepY).
    */
   void beginMove() {
      stranded = false;
      walking = false;
      if (departed) {
         setAnimation(11, true);
         return;
      }

      afterWalk = step;
      switch (step) {
         case 0:
         case 3:
         case 5:
            if (stepX != -1 || stepY != -1) {
               walkX = (stepX << 4) + 8;
               walkH = (stepY << 4) + 7;
               nextX = (actor.tileX << 4) + actor.offsetX;
               nextH = (actor.tileY << 4) + actor.offsetY;
               walkTiles = 0;
               walking = true;
               setAnimation(isDead() ? 12 : 1, true);
            } else {
               reachSpot();
            }
            return;
         case 4:
            exitBuilding();
            if (stepX != -1 || stepY != -1) {
               moveTo(stepX, stepY);
            }
            return;
         default:
            setAnimation(isDead() ? 12 : 0, true);
      }
   }

   private void reachSpot() {
      walking = false;
      if (afterWalk == 3) {
         enterBuilding();
      } else if (afterWalk == 5) {
         startJob(job);
      } else {
         setAnimation(isDead() ? 12 : 0, true);
      }
   }

   /**
    * Runs the pending delay, then the walk or the job. A job's result comes when its time is up.
    */
   void move(long elapsed) {
      if (delay != -1) {
         if ((delay -= elapsed) > 0) {
            return;
         }

         delay = -1;
      }

      if (walking) {
         walk(elapsed);
      } else if (workLeft > 0 && (workLeft -= elapsed) <= 0) {
         workLeft = 0;
         scheduleJob();
      }
   }

   /**
    * Moves pixel by pixel from tile centre to tile centre. At each centre the next tile is the
    * one towards the target, or a side step when canAdvance refuses it.
    */
   private void walk(long elapsed) {
      int x = (actor.tileX << 4) + actor.offsetX;
      int h = (actor.tileY << 4) + actor.offsetY;
      walkBudget += elapsed * SPEED;
      while (walking && walkBudget >= 1000) {
         walkBudget -= 1000;
         if (x == nextX && h == nextH) {
            if (x == walkX && h == walkH) {
               place(x, h);
               reachSpot();
               return;
            }

            if (++walkTiles > 100 || !chooseNext(x >> 4, h >> 4)) {
               stranded = true;
               walking = false;
               break;
            }
         }

         x += nextX > x ? 1 : nextX < x ? -1 : 0;
         h += nextH > h ? 1 : nextH < h ? -1 : 0;
      }

      if (!walking) {
         walkBudget = 0;
      }

      place(x, h);
   }

   private boolean chooseNext(int cx, int cy) {
      int dx = (walkX >> 4) > cx ? 1 : (walkX >> 4) < cx ? -1 : 0;
      int dy = (walkH >> 4) > cy ? 1 : (walkH >> 4) < cy ? -1 : 0;
      if (dx == 0 && dy == 0) {
         nextX = walkX;
         nextH = walkH;
         return true;
      }

      // straight on first, then the two neighbours of that direction
      int[] tries = dx != 0 && dy != 0 ? new int[] {dx, dy, dx, 0, 0, dy} : dx != 0 ? new int[] {dx, 0, dx, 1, dx, -1}
            : new int[] {0, dy, 1, dy, -1, dy};
      for (int i = 0; i < tries.length; i += 2) {
         if (GameCanvas.canAdvance(this, cx + tries[i], cy + tries[i + 1])) {
            nextX = (cx + tries[i] << 4) + 8;
            nextH = (cy + tries[i + 1] << 4) + 7;
            return true;
         }
      }

      return false;
   }

   private void place(int x, int h) {
      actor.setTile(x >> 4, (h >> 4) + 1);
      actor.setOffset(x & 15, h & 15);
   }

   /**
    * The step is done. A stranded unit waits for GameState to send it along route 95; on that
    * route it leaves the step it cannot reach.
    */
   boolean arrived() {
      return delay == -1 && !walking && workLeft <= 0
            && (!stranded || pathNode == -1 || GameCanvas.indexOffsets[pathNode] == 95);
   }

   /**
    * Puts the unit on tile (x, y) at once, standing.
    */
   void moveTo(int x, int y) {
      walking = false;
      place((x << 4) + 8, (y << 4) + 7);
   }

   void enterBuilding() {
      inside = true;
      actor.sprite.setHidden(true);
   }

   void exitBuilding() {
      inside = false;
      actor.sprite.setHidden(false);
   }

   /**
    * Starts the program that begins at offset target in GameCanvas.indexOffsets (95 leads off the
    * map, 652 back to the camp); Pathing.step then gives its first step.
    */
   void setTarget(int target) {
      resetTask();
      for (int k = GameCanvas.indexOffsets.length - 1; k >= 0; --k) {
         if (GameCanvas.indexOffsets[k] == target) {
            pathNode = k;
            break;
         }
      }

      Pathing.restart(this);
   }

   /**
    * Drops the route, the step, the job and what the unit carries, and stands the unit (outside
    * any building).
    */
   void resetTask() {
      pathNode = -1;
      step = -1;
      job = -1;
      carriedObject = 0;
      walking = false;
      workLeft = 0;
      stranded = false;
      if (inside) {
         exitBuilding();
      }

      setAnimation(isDead() ? 12 : 0, true);
   }

   /**
    * Works job j at the current spot for the step's jobTime; scheduleJob gives the result then.
    */
   void startJob(int j) {
      job = j;
      prepareJob();
      refreshSprite();
      workLeft = jobTime > 0 ? jobTime : 1;
   }

   /**
    * The HUD text of the job is the hover text of the object it works at (420 + type); jobs 0
    * and 5 have none.
    */
   void prepareJob() {
      activity = job > 0 && job < JOB_TYPES.length && JOB_TYPES[job] > 0 ? 420 + JOB_TYPES[job] : -1;
   }

   void refreshSprite() {
      setAnimation(isDead() ? 12 : job > 0 ? 2 : 0, true);
   }

   /**
    * The result of the job, scaled by the unit's skill in the job's status (0-3 lit skill icons).
    * Job 0 puts down what the unit carries; 1 takes food from stat 1 to stat 0 (the food source
    * to the store, floated over it with showPopup) and carries food home; 4 and 8-15 build up
    * levels 8 and 0-7 and, once a level is full, earn score; 5 restores health; any other earns
    * score. Each job but 0 adds a skill point.
    */
   void scheduleJob() {
      if (isDead() || job < 0) {
         return;
      }

      int skill = 1 + skills(statusOf(job));
      switch (job) {
         case 0:
            carriedObject = 0;
            return;
         case 1: {
            int food = 5 * skill;
            if (food > GameState.getStat(1)) {
               food = GameState.getStat(1);
            }

            GameState.addToStat(1, -food);
            GameState.addToStat(0, food);
            GameState.showPopup(food, 0);
            carriedObject = 1;
            break;
         }
         case 4:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15: {
            int id = job == 4 ? 8 : job - 8;
            int level = GameState.getProgressLevel(id);
            if (level >= 0 && level < 1000) {
               GameState.addToLevel(id, 5 * skill);
            } else if (level == 1000) {
               GameState.addScore(skill);
            }
            break;
         }
         case 5:
            changeHealth((byte) 10);
            break;
         default:
            GameState.addScore(skill);
      }

      changeAttribute(statusOf(job), (short) 1);
   }

   /**
    * Status of a job, the same grouping as GameState.getCodeTier: 0 food (jobs 1, 4), 1 building
    * (8-15), 3 health (5); others 0.
    */
   private static int statusOf(int job) {
      return job >= 8 && job <= 15 ? 1 : job == 5 ? 3 : 0;
   }

   private int skills(int status) {
      int n = 0;
      while (n < 3 && attributes[status] >= SKILL_STEPS[n]) {
         ++n;
      }

      return n;
   }

   /**
    * Called on pick-up, twice for a unit with cargo: what it carries is put down and its work
    * stops.
    */
   void lift() {
      carriedObject = 0;
      job = -1;
      workLeft = 0;
      walking = false;
   }

   /**
    * Plays animation anim of the unit's sheet, looped or once.
    */
   void setAnimation(int anim, boolean loop) {
      actor.sprite.setMode(anim);
      actor.sprite.setLooping(loop);
      actor.sprite.start();
   }

   /**
    * GameScreen passes -1 to both: with pending false it sets the step, with true the delay.
    */
   void setState(int s, boolean pending) {
      if (pending) {
         delay = s;
      } else {
         step = s;
      }
   }

   /**
    * The HUD status 0-3: 3 sick, 2 expecting, otherwise the status of the job.
    */
   int statusIcon() {
      if (sick) {
         return 3;
      }

      if (litter > 0) {
         return 2;
      }

      return job > 0 ? statusOf(job) : 0;
   }

   /**
    * Whether a carried unit can act on another unit: grown, alive and well.
    */
   boolean canAttack() {
      return isGrown() && !isDead() && !sick;
   }

   /**
    * Inside a building or on its way in: such a unit cannot be picked up.
    */
   boolean isBusy() {
      return inside || walking && afterWalk == 3;
   }

   boolean canUseFirst(int status) {
      return skills(status) >= 1;
   }

   boolean canUseSecond(int status) {
      return skills(status) >= 2;
   }

   boolean canUseThird(int status) {
      return skills(status) >= 3;
   }

   /**
    * The body leaves the map (after route 95): it counts as departed from now on.
    */
   void depart() {
      if (!departed) {
         departed = true;
         lastTime = GameState.gameTime;
      }

      resetTask();
      setAnimation(11, true);
      actor.setTile(-2, -2);
   }
}
