/**
 * One member of the population: its life, its body on the map (actor) and its route and work.
 */
final class Unit {
   public Actor actor;
   public short age;
   public short lifespan;
   public int sickUntil;
   public int conceivedAt;
   public int parentIndex = -1;
   public short level;
   public short[] attributes = new short[4];
   public byte[] nameBytes = new byte[0];
   public long createdAt;
   public long lastTime;
   public boolean tagged;
   public boolean seen;
   public int pathNode = -1;
   public int step = -1;
   public int stepX;
   public int stepY;
   public int delay = -1;
   public int job = -1;
   public int activity = -1;
   public int carriedObject;
   // GAP: GameScreen's names for members above (issue 6)
   public int itemIndex = -1;
   public int load;
   public int capacity;
   public int energy;
   public int linkedUnit = -1;
   public boolean removed;
   public int actionId;

   private byte health = 100;
   private boolean sick;
   private byte litter;
   private int side;
   private int look;
   private String name = "";

   Unit(int tileX, int tileY, int kind, int side) {
      this(tileX, tileY, kind, side, (short) (kind == 1 ? 360 : 0));
   }

   Unit(int tileX, int tileY, int kind, int side, short lifespan) {
      this.side = side;
      this.lifespan = lifespan;
      age = lifespan;
      actor = Actor.create(0, kind == 1 ? -1 : -5); // GAP (issue 6)
      actor.setPosition(tileX, tileY + 1);
   }

   // GAP: everything below (issue 6)
   boolean exists() {
      return true;
   }

   boolean isActive() {
      return exists(); // GAP
   }

   void remove() {
      // GAP
   }

   boolean isDead() {
      return health <= 0; // GAP
   }

   boolean isDown() {
      return isDead(); // GAP
   }

   void die() {
      health = 0; // GAP
   }

   byte getHealth() {
      return health;
   }

   byte health() {
      return health; // GAP
   }

   void setHealth(int h) {
      health = (byte) h; // GAP
   }

   void changeHealth(byte delta) {
      health += delta; // GAP
   }

   boolean isSick() {
      return sick;
   }

   boolean needsHelp() {
      return sick; // GAP
   }

   void setSick(boolean s) {
      sick = s; // GAP
   }

   boolean update(long elapsed) {
      return false; // GAP
   }

   boolean isGrown() {
      return lifespan >= 360; // GAP
   }

   void setMaturity(short years) {
      // GAP
   }

   void resetMaturity() {
      // GAP
   }

   byte getLitterSize() {
      return litter;
   }

   int loadCount() {
      return litter; // GAP
   }

   void setLitterSize(byte n) {
      litter = n;
   }

   int getSide() {
      return side;
   }

   int team() {
      return side; // GAP
   }

   void setLook(int l) {
      look = l;
   }

   int getLook() {
      return look;
   }

   void setVariant(int v) {
      // GAP
   }

   void setRoaming(boolean r) {
      // GAP
   }

   void setName(String n) {
      name = n; // GAP
   }

   String getName() {
      return name; // GAP
   }

   void setAttribute(int i, short v) {
      attributes[i] = v;
   }

   void changeAttribute(int i, short d) {
      attributes[i] += d; // GAP
   }

   boolean isDeparted() {
      return false; // GAP
   }

   boolean isStranded() {
      return false; // GAP
   }

   boolean canWork() {
      return false; // GAP
   }

   void beginMove() {
      // GAP
   }

   void deselect() {
      // GAP
   }

   void move(long elapsed) {
      // GAP
   }

   boolean arrived() {
      return true; // GAP
   }

   void moveTo(int x, int y) {
      actor.setPosition(x, y + 1); // GAP
   }

   void enterBuilding() {
      // GAP
   }

   void exitBuilding() {
      // GAP
   }

   void setTarget(int target) {
      // GAP
   }

   void showMessage(int target) {
      // GAP
   }

   void resetTask() {
      // GAP
   }

   void resetAnimation() {
      // GAP
   }

   void startJob(int j) {
      // GAP
   }

   void prepareJob() {
      // GAP
   }

   void refreshSprite() {
      // GAP
   }

   void scheduleJob() {
      // GAP
   }

   void lift() {
      // GAP
   }

   void setAnimation(int anim, boolean b) {
      // GAP
   }

   void setState(int s, boolean b) {
      // GAP
   }

   int statusIcon() {
      return 0; // GAP
   }

   boolean canAttack() {
      return false; // GAP
   }

   boolean isBusy() {
      return false; // GAP
   }

   boolean canUseFirst(int status) {
      return false; // GAP
   }

   boolean canUseSecond(int status) {
      return false; // GAP
   }

   boolean canUseThird(int status) {
      return false; // GAP
   }
}
