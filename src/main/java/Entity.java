/**
 * Entity is one world object whose behaviour is chosen by its integer kind, and update dispatches
 * on that kind each tick, either to a movement routine or to a timed self-removal. The static
 * spawn helpers build an entity, give it a position, direction, speed and label, and only then
 * register it with the game through place. Typing reaches an entity through acceptsKeys, which
 * feeds characters to typeChar until one matches the next label character. A completed label goes
 * to finishPrompt, which scores, spawns effects and removes the entity. The moving kinds measure
 * their distance to game.dormantEntity, and lastDirection is shared by every spawnBonus and
 * spawnPrompt call so their spawn sides keep rotating.
 */
class Entity {
    final Main game;
    final int kind;
    /**
     * Captured once at construction; expireAfter measures each effect's lifetime from it.
     */
    final int spawnTime;
    int posX;
    int posY;
    int direction;
    int speed;
    int variant;
    /**
     * Counts only the ticks in which a step changed the integer screen projection, so sub-pixel
     * steps are not counted.
     */
    int moves;
    String label;
    /**
     * Index in label of the next character to type; it reaches label.length() only when the label
     * is complete.
     */
    int charIndex;
    /**
     * Zero means not marked; markIdle sets it (enemies only), while clearIdle and every accepted
     * keystroke reset it.
     */
    private int idleSince;
    /**
     * Counts updates spent on screen; the modulo-4 gating in moveEnemy and moveWord reads it.
     */
    private int shownTicks;

    /**
     * Static, so consecutive bonus and prompt spawns continue one shared rotation instead of each
     * restarting it.
     */
    private static int lastDirection = 1;

    Entity(Main game, int kind) {
        this.game = game;
        this.kind = kind;
        this.spawnTime = game.getGameTime();
    }

    final int currentTime() {
        return game.getGameTime();
    }

    final boolean isDormant() {
        return kind == 0;
    }

    final boolean isEnemy() {
        return kind == 1;
    }

    final boolean acceptsText() {
        return kind == 1 || kind == 5 || kind == 9;
    }

    /**
     * Each term is divided separately, so truncation applies per axis: posX=640, posY=320 gives
     * 32-16=16, and posX=319 alone gives 0.
     */
    final int getIsoX() {
        return posX * 16 / 320 - posY * 16 / 320;
    }

    final int getIsoY() {
        return posX * 8 / 320 + posY * 8 / 320;
    }

    /**
     * Turns one step from the last spawn side, with a 20% chance of a second step, then places the
     * entity 3300 out along that side plus 800 to 1199 sideways, facing oppositeDirection of it.
     */
    static Entity spawnBonus(Main game) {
        Entity entity = new Entity(game, 5);
        int dir = Main.rotateRight(lastDirection);
        if (Main.randomInt(100) < 20) dir = Main.rotateRight(dir);
        lastDirection = dir;
        int side = Main.rotateRight(dir);
        int offset = 800 + Main.randomInt(400);
        entity.place(Main.getDeltaX(dir) * 3300 + Main.getDeltaX(side) * offset,
                     Main.getDeltaY(dir) * 3300 + Main.getDeltaY(side) * offset,
                     Main.oppositeDirection(dir));
        entity.speed = 16;
        int v;
        // Redraws until canUseItem accepts the variant; at least one of the eight variants must be
        // usable, or the loop does not end.
        do {
            v = Main.randomInt(8);
        } while (!game.canUseItem(v));
        entity.variant = v;
        // Variant 0..7 picks strings 56..63.
        entity.label = game.getString(56 + entity.variant);
        return entity;
    }

    static Entity spawnWord(Main game) {
        Entity entity = new Entity(game, 9);
        // The side is direction 1 or 8 by coin flip, and the sideways shift goes either way; the
        // label is one of strings 64..73.
        int dir = Main.randomInt(100) < 50 ? 1 : 8;
        int side = Main.randomInt(100) < 50 ? Main.rotateRight(dir)
                                          : Main.rotateLeft(dir);
        int offset = 800 + Main.randomInt(400);
        entity.place(Main.getDeltaX(dir) * 3300 + Main.getDeltaX(side) * offset,
                     Main.getDeltaY(dir) * 3300 + Main.getDeltaY(side) * offset,
                     Main.oppositeDirection(dir));
        entity.speed = 75;
        entity.label = game.getString(64 + Main.randomInt(10));
        return entity;
    }

    static Entity spawnPrompt(Main game, int speed) {
        Entity entity = new Entity(game, 1);
        int dir = Main.rotateRight(lastDirection);
        if (Main.randomInt(100) < 20) dir = Main.rotateRight(dir);
        lastDirection = dir;
        int side = Main.rotateRight(dir);
        // Enemies start closer than bonuses or words, 2000 out, with a sideways shift of -200..199
        // that centres them on their spawn side.
        int offset = Main.randomInt(400) - 200;
        entity.place(Main.getDeltaX(dir) * 2000 + Main.getDeltaX(side) * offset,
                     Main.getDeltaY(dir) * 2000 + Main.getDeltaY(side) * offset,
                     Main.oppositeDirection(dir));
        entity.speed = speed;
        entity.label = game.createWord();
        return entity;
    }

    static Entity createDormant(Main game) {
        Entity entity = new Entity(game, 0);
        entity.place(0, 0, 0);
        return entity;
    }

    /**
     * Does nothing while gameMode is 0; this helper and the other effect spawners also skip once
     * the game holds 30 entities of any kind.
     */
    static void spawnEffect(Main game, int x, int y, int variant) {
        if (game.gameMode == 0) return;
        if (game.getEntityCount() >= 30) return;
        Entity entity = new Entity(game, 2);
        entity.variant = variant;
        entity.place(x, y, 0);
    }

    static void spawnBurst(Main game, int x, int y) {
        if (game.getEntityCount() >= 30) return;
        new Entity(game, 6).place(x, y, 0);
    }

    static void spawnFlash(Main game, int x, int y) {
        if (game.getEntityCount() >= 30) return;
        new Entity(game, 8).place(x, y, 0);
    }

    static void spawnSpark(Main game, int x, int y) {
        if (game.getEntityCount() >= 30) return;
        new Entity(game, 3).place(x, y, 0);
    }

    static void spawnPuff(Main game, int x, int y, int variant) {
        if (game.getEntityCount() >= 30) return;
        Entity entity = new Entity(game, 4);
        entity.variant = variant;
        entity.place(x, y, 0);
    }

    /**
     * An entity takes part in the game only after this call adds it; every factory above ends
     * here.
     */
    final void place(int x, int y, int dir) {
        posX = x;
        posY = y;
        direction = dir;
        game.addEntity(this);
    }

    final void remove() {
        game.removeEntity(this);
    }

    /**
     * Kinds not listed here, such as 7, do nothing on update.
     */
    final void update() {
        switch (kind) {
            case 0: idleTick(); break;
            case 1: moveEnemy(); break;
            case 2: expireAfter(500); break;
            case 3: case 4: expireAfter(2000); break;
            case 5: moveMissile(); break;
            case 6: expireAfter(1000); break;
            case 8: expireAfter(300); break;
            case 9: moveWord(); break;
        }
    }

    /**
     * Example: markIdle at time 10000 keeps this true through 11499.
     */
    final boolean isRecent() {
        if (idleSince == 0) return false;
        return currentTime() - idleSince < 1500;
    }

    private final void idleTick() {
    }

    /**
     * On screen the step is speed, or speed/4 while boost is active; off screen it is 2*speed.
     * With speed 40 that gives 40, 10 or 80.
     */
    private final void moveEnemy() {
        int isoX = getIsoX();
        int isoY = getIsoY();

        int step;
        boolean slow = game.isBoostActive();
        if (game.isOnScreen(isoX, isoY)) {
            shownTicks++;
            // On screen an enemy moves only while recently idle or on every fourth tick there. Off
            // screen it moves at double speed.
            if (!isRecent() && shownTicks % 4 != 0) return;
            step = slow ? speed / 4 : speed;
        } else {
            step = speed * 2;
        }

        posX += step * Main.getDeltaX(direction);
        posY += step * Main.getDeltaY(direction);

        if (!slow && (getIsoX() != isoX || getIsoY() != isoY)) moves++;

        // The enemy is not removed here, so onHitBy runs again on every moving tick it stays
        // within 600 by 320 of the dormant entity.
        int dx = Main.abs(game.dormantEntity.posX - posX);
        int dy = Main.abs(game.dormantEntity.posY - posY);
        if (dx < 600 && dy < 320) game.dormantEntity.onHitBy(this);
    }

    /**
     * Like moveEnemy, but the off-screen speed is 4*speed and there is no on-screen tick gating.
     * The missile leaves the game on reaching the dormant entity or beyond 3300 on either axis.
     */
    private final void moveMissile() {
        int isoX = getIsoX();
        int isoY = getIsoY();

        int speed;
        if (game.isOnScreen(isoX, isoY)) {
            speed = game.isBoostActive() ? this.speed / 4 : this.speed;
        } else {
            speed = this.speed * 4;
        }

        posX += speed * Main.getDeltaX(direction);
        posY += speed * Main.getDeltaY(direction);

        int dx = Main.abs(game.dormantEntity.posX - posX);
        int dy = Main.abs(game.dormantEntity.posY - posY);
        if (dx < 600 && dy < 320) remove();
        if (Main.abs(posX) > 3300 || Main.abs(posY) > 3300) remove();
    }

    /**
     * Boost does not slow words, and reaching the dormant entity or going past 3300 only removes
     * them without any hit.
     */
    private final void moveWord() {
        int isoX = getIsoX();
        int isoY = getIsoY();

        int speed = this.speed;
        if (game.isOnScreen(isoX, isoY)) {
            shownTicks++;
            // Words wait through three of every four ticks on screen.
            if (shownTicks % 4 != 0) return;
        } else {
            speed *= 2;
        }

        posX += speed * Main.getDeltaX(direction);
        posY += speed * Main.getDeltaY(direction);

        if (getIsoX() != isoX || getIsoY() != isoY) moves++;

        int dx = Main.abs(game.dormantEntity.posX - posX);
        int dy = Main.abs(game.dormantEntity.posY - posY);
        if (dx < 600 && dy < 320) remove();
        if (Main.abs(posX) > 3300 || Main.abs(posY) > 3300) remove();
    }

    /**
     * The comparison is strict: a 500 lifetime still survives when exactly 500 has elapsed.
     */
    private final void expireAfter(int lifetime) {
        if (currentTime() - spawnTime > lifetime) remove();
    }

    final void onHitBy(Entity other) {
        game.loseLife();
    }

    /**
     * Every kind earns 250 and a puff whose variant is its kind; only the counter differs, with
     * kind 5 also applying its item variant.
     */
    final void finishPrompt() {
        game.addScore(250);
        spawnPuff(game, posX, posY - 1, kind);
        spawnEffect(game, posX, posY, 31);
        if (kind == 5) {
            game.applyItem(variant);
        } else if (kind == 9) {
            game.countBonusHit();
        } else {
            game.countHit();
        }
        remove();
    }

    final void clearIdle() {
        idleSince = 0;
    }

    /**
     * Only enemies leave a spark; every kind is removed.
     */
    final void onMiss() {
        if (kind == 1) spawnSpark(game, posX, posY - 1);
        remove();
    }

    /**
     * Stops at the first character that matches, so one call advances the label by at most one
     * accepted keystroke.
     */
    final boolean acceptsKeys(String s) {
        if (kind != 1 && kind != 5 && kind != 9) return false;
        for (int i = 0; i < s.length(); i++) {
            if (typeChar(s.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Comparison uses the upper-cased label character. After a match, characters rejected by
     * isValidChar are skipped, but only then, so an invalid first character is never skipped. It
     * needs charIndex below label.length(), which holds because a finished entity is removed.
     */
    private final boolean typeChar(char c) {
        if (c != currentChar()) return false;

        charIndex++;

        while (charIndex < label.length()) {
            c = currentChar();
            if (game.isValidChar(c)) break;
            charIndex++;
        }

        clearIdle();
        // Each accepted keystroke scores 20; the completing one also triggers the 250 in
        // finishPrompt.
        game.addScore(20);

        if (kind == 1) {
            int dx = Main.abs(game.dormantEntity.posX - posX);
            int dy = Main.abs(game.dormantEntity.posY - posY);
            // A typed enemy within 1000 of the target is pushed 100 units along
            // oppositeDirection(direction).
            if (dx < 1000 && dy < 1000) {
                int dir = Main.oppositeDirection(direction);
                posX += Main.getDeltaX(dir) * 100;
                posY += Main.getDeltaY(dir) * 100;
            }
        }

        // The skip loop can run to the end, so trailing invalid characters complete the label on
        // the last valid keystroke.
        if (charIndex == label.length()) {
            finishPrompt();
            return true;
        }

        spawnEffect(game, posX, posY, 30);
        return true;
    }

    final void markIdle() {
        if (kind != 1) return;
        idleSince = currentTime();
    }

    private final char currentChar() {
        return game.toUpper(label.charAt(charIndex));
    }
}
