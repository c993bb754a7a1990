/*
 * Runs the in-game map screen: it turns direction and action keys into cursor moves and camera
 * scrolling, lets the player pick up a unit, carry it on the cursor and drop it onto whatever lies
 * beneath, and draws the cursor, tutorial arrows, HUD bars, scrolling item text, an overview map
 * and a circular fade. All state is in static fields shared by update, onPointerEvent and render,
 * so these three must agree on the meaning of mode (0 map, 1 overview with unit cycling, 2 an
 * inert view) and action (0 free, 1 selected, 2 carried, 3 just dropped). initialize must run
 * before the other methods, because it loads the cursor sprite and markers and computes every
 * layout coordinate that render reads. While the alarm countdown runs, update only dispatches
 * keys, render paints black and onPointerEvent acts only on key type 5, which opens the overview.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Screen mode read by update, onPointerEvent and render: 0 is the map with a movable cursor, 1
     * shows the overview drawn by drawRadar and cycles units with left and right, and 2 selects
     * item 120 and only animates the cursor sprite, with no branch in onPointerEvent that acts on
     * keys.
     */
    public static int       mode;
    
    /**
     * Cursor state, changed only through setAction so the cursor sprite's look stays in step: 0
     * free, 1 a unit is selected, 2 the selected unit rides on the cursor, 3 it was just dropped.
     * It stays -1 until initialize calls setAction(0).
     */
    public static short     action = -1;
    
    private static Sprite   cursorSprite;
    
    /**
     * Cursor centre in view pixels, kept by moveCursor within the view minus half the cursor size;
     * map coordinates come from adding getCameraX and getCameraY minus half the viewport.
     */
    private static int      cursorX;
    private static int      cursorY;
    /**
     * Cursor size is the sprite's bounds plus 5 pixels; findActorAt uses the rectangle of this
     * size centred on the cursor as its hit area.
     */
    private static int      cursorWidth;
    private static int      cursorHeight;
                            
    /**
     * Set by onPointerEvent on any direction input while not paused, and cleared in update just
     * before keys are dispatched, so it is true only for frames in which a direction arrived.
     */
    private static boolean  pointerHeld      = false;  
                            
    /**
     * Milliseconds since the last direction input; a hovered unit is picked up by the cursor only
     * when this lies between 200 and 500.
     */
    private static long     idleTime;
    /**
     * Milliseconds a direction has been held; it yields dragDistance, the extra pixels added to
     * each 10-pixel cursor step.
     */
    private static long     pressTime;
    private static int      dragDistance;
                            
    /**
     * Index into GameState.units, or -1 when no unit is selected; most action 1, 2 and 3 paths
     * index units with it without a check, so they rely on it being set.
     */
    public static int       selectedUnit    = -1;    
    /**
     * Pixels the cursor has been pushed away from the selected unit in action 1; a total of 20 on
     * either axis drops the selection.
     */
    private static short    touchOffsetX;
    private static short    touchOffsetY;
    /**
     * Set to 1000 by setAction 1 and 3 and to 0 by setAction 0; moveCursor scrolls the camera only
     * when it is 0 or less, and focusUnit passes it as the scroll duration.
     */
    private static long     actionTimer;             
    /**
     * Counts up in mode 2 and wraps to 0 once it passes 500 ms.
     */
    private static long     animTimer;
    /**
     * Reset to true at the start of each render and set false when a drop marker is drawn, so
     * update's arrow blinking follows what the last frame drew.
     */
    private static boolean  showTargets;
                         
    /**
     * Slide of the top HUD bar from 0 to 15; the bar is drawn at y = hudOffset - 15, so 0 puts it
     * just above the screen and 15 shows it fully.
     */
    private static int      hudOffset            = 0; 
    private static int      leftPanelX;
    private static int      rightPanelX;
    private static int      skillIcon1X;
    private static int      skillIcon2X;
    private static int      skillIcon3X;
    private static int      labelX;
    /**
     * Room for the unit name in the top HUD; initialize widens or redirects it when the five-heart
     * health bar needs the space.
     */
    public static  int      labelWidth;     
    private static int      barStartX;
    private static int      barStep;
    private static int      barYOffset;
    private static int      menuX;
    private static int      bottomY;
    private static int      statusY;
    /**
     * Pixels the item text has moved left from menuX; update grows it each frame and wraps it to 0
     * once the text has passed.
     */
    private static int      textScroll           = 0;
    /**
     * Width of the current item text, measured once in selectItem so the scroll wrap in update
     * needs no measuring each frame.
     */
    private static int      itemTextWidth        = 0; 
    public static  int      selectedItem         = -1;
    /**
     * 3% of the shorter screen side; it is the size of a unit dot on the overview and the range of
     * the selected dot's pulse.
     */
    private static int      gridUnit;
    private static int      markerWidth;
    private static int      markerHeight;
    /**
     * Pulse state of the selected unit's overview dot: animSize runs from 0 to gridUnit and back,
     * animDirection is 1 or 0 while growing and -1 while shrinking, animElapsed counts ms within
     * the current half.
     */
    private static int      animSize;               
    private static int      animDirection;          
    private static int      animElapsed;          
    private static int      timerX;
    private static int      labelEndX;
    private static int      hudIconX;
    private static int      hudLeftX;
    public static  int      screenWidth;
    /**
     * Map view size: full width and the screen height minus 30 pixels kept for the bottom bars.
     */
    private static int      viewWidth;
    private static int      viewHeight;
    public static  int      viewportWidth;
    public static  int      viewportHeight;
    /**
     * Camera scroll margins, 55% of the view size; moveCursor scrolls once the cursor moves past
     * the view centre by half a margin.
     */
    private static int      scrollMarginX;
    private static int      scrollMarginY;
    
    /**
     * Blinking arrows that point from the cursor to a tutorial target; both exist only when the
     * menu was open during initialize.
     */
    private static Actor    moveMarker;
    private static Actor    attackMarker;
    /**
     * Marker drawn at a corner of the selected unit by drawActionMarker; created on every
     * initialize and used there without a null check.
     */
    private static Actor    cursorMarker;
    /**
     * Half-period of 500 ms for the arrow glyphs, toggled in update only while a pointer target
     * exists and showTargets is set.
     */
    private static long     markerBlinkTimer;
    private static boolean  moveMarkerVisible;
    /**
     * Set by drawActionMarker during render and cleared at the start of the next render; update
     * blinks the corner marker's glyph only while it is set.
     */
    private static boolean  cursorMarkerActive;
    private static long     cursorBlinkTimer;
    private static boolean  cursorMarkerVisible;
    
    /**
     * Type of the actor most recently hovered or selected, or -1 after initialize.
     */
    public static  int      lastTargetId;
    /**
     * While set, direction input neither moves the cursor nor counts as activity, and render draws
     * no cursor or markers.
     */
    private static boolean  paused;
    private static long     blinkTimer;
    /**
     * Blink phase for the skill icons, 300 ms on and 100 ms off, advanced by updateBlink.
     */
    private static boolean  blinkOn;
    /**
     * Alarm state: alarmBlink toggles at 300 ms on and 100 ms off while active, and alarmTimer
     * counts down from 3000 or is -1 when no countdown runs.
     */
    public static  boolean  alarmActive;
    private static long     alarmBlinkTimer;
    public static  boolean  alarmBlink;
    public static  long     alarmTimer;
    /**
     * When not -1 it replaces the selected unit's own status icon in the bottom HUD; update resets
     * it to -1 every frame before the action 2 hover test may set it.
     */
    private static int      statusOverride;
    /**
     * Circular fade: zoomRadius grows to zoomMax over 800 ms and shrinks back over the next 800
     * ms; zoomTimer is -1 when no fade has run.
     */
    private static int      zoomRadius;
    private static long     zoomTimer;
    private static int      zoomMax;
    private static boolean  zoomIn;
    
    /**
     * While true, update only advances the fade and follows the selected unit, onPointerEvent
     * ignores input, and render draws the fade over everything but the dialog.
     */
    private static boolean  zoomTransition        = false;
    /**
     * Set when the fade turns from growing to shrinking; only then does updateFade request full
     * repaints.
     */
    public static  boolean  zoomSoundPlayed;
    
    public static void resetMode()
    {
        mode = 0;
    }

    
    /**
     * Must run before update, render or onPointerEvent: it sizes the view, loads the cursor sprite
     * and markers, lays out the HUD and centres the camera. The sprite must be loaded before
     * setAction and moveCursor, which both use it.
     */
    public static void initialize()
    {
        GameCanvas.setMenuMode( 0 );
        // The bottom 30 pixels are kept for two 15-pixel bars, so the map view ends above them.
        screenWidth     = Util.screenWidth();
        viewWidth       = Util.screenWidth();
        viewHeight      = Util.screenHeight() - 30;
        viewportWidth   = viewWidth;
        viewportHeight  = viewHeight;
        
        // Example: a 240-pixel view gives a margin of 132, so moveCursor scrolls right once x
        // passes (240 + 132) / 2 = 186 and left once x drops under (240 - 132) / 2 = 54.
        scrollMarginX = viewWidth * 55 / 100;
        scrollMarginY = viewHeight * 55 / 100;

        barYOffset          = 8;
        bottomY             = Util.screenHeight() - 7;
        statusY             = bottomY - 15;
        // Example: a 176 x 208 screen gives gridUnit = 176 * 3 / 100 = 5, so overview boxes are 15
        // by 10 pixels.
        gridUnit           = ( Math.min( Util.screenHeight(), Util.screenWidth() ) * 3 ) / 100;
        markerWidth           = 3 * gridUnit;
        markerHeight          = 2 * gridUnit;
        cursorSprite                 = Sprite.load( 1 );     
        // getBounds yields x, y, width, height, as clipToSprite also reads it; the extra 5 pixels
        // widen the hit area of findActorAt.
        cursorWidth               = cursorSprite.getBounds()[2] + 5; 
        cursorHeight              = cursorSprite.getBounds()[3] + 5; 
        // setAction(0) zeroes actionTimer before the cursor is placed; on a fresh start the cursor
        // sits at 0,0, so moveCursor skips its camera test and only places and clamps the cursor
        // at the view centre.
        setAction( (short) 0 );
        moveCursor( viewportWidth / 2 + 0,
                viewportHeight / 2 + 0 );
        try
        {
            animSize           = 0;
            animDirection = 0;
            animElapsed          = 0;
        }
        catch ( Exception ex )
        {}

        mode = 0; 
        

        // Icons must be loaded before the layout below, which reads their widths.
        Dialog.rebuild();
        GameCanvas.configureLayout( 2 );
        if ( GameCanvas.icons == null )
            GameCanvas.loadIcons();
        
        // Width of one digit in the engine font, used as the width unit for the numeric HUD
        // fields.
        int   statusWidth  = Engine.measure( Engine.encode( "0" ) );
        // Splits the spare width into three gaps around the two bottom panels, each an icon plus
        // digits, eight digits in all. Example: screen 240, both icons 16, digit 6 gives (240 -
        // 80) / 3 = 53, and rightPanelX = 106 + 16 + 18 = 140.
        leftPanelX   = ( Util.screenWidth() - 
                (GameCanvas.icons[0].getWidth() +
                GameCanvas.icons[9].getWidth() + 
                statusWidth * 8 ) ) / 3;
        rightPanelX   = leftPanelX * 2 + 
                GameCanvas.icons[0].getWidth() + statusWidth * 3;
        
        // Widest of the texts 0 to 3, so the skill icons start past any of them.
        int   actionWidth = 0;
        for( int a = 0; a <= 3; a++ )
        {
            int   w = Engine.textWidth(a);
            if ( actionWidth < w )
                actionWidth = w;
        }
        
        // Space left after the widest text and a 24-pixel margin on each side, divided into thirds
        // to space the three skill icons.
        int   rem = Util.screenWidth() - actionWidth - 24 * 2;
        int   skip = rem / 3;
        
        skillIcon1X = statusWidth + actionWidth + 24 ;
        skillIcon2X = statusWidth + actionWidth + 24 + skip;
        skillIcon3X = statusWidth + actionWidth + 24 + skip * 2;
        // When the icons would sit closer than a third of icon 12's width, the third is pinned 3
        // pixels from the right edge and the second is set halfway between the first and third.
        if ( skillIcon2X - skillIcon1X <
                GameCanvas.icons[12].getWidth() / 3 )
        {
            skillIcon3X  = Util.screenWidth() - 3 -
                    GameCanvas.icons[12].getWidth();
            skillIcon2X = statusWidth + actionWidth + 24 + 
                ( skillIcon3X - skillIcon1X ) / 2;
        }
        // The two lifespan digits start half a digit left of x = 21, then icon 19 follows, then
        // the name label 3 pixels after it.
        hudLeftX       = 21 - statusWidth / 2;
        hudIconX       = hudLeftX + statusWidth * 2;
        timerX         = hudIconX + GameCanvas.icons[19].getWidth();
        // The name label gets the width of "WWWW." in the engine font.
        labelWidth     = Engine.measure( Engine.encode( "WWWW." ) );
        labelX         = timerX + 3;
        labelEndX      = labelX + labelWidth;
        
        // Width of one heart slot: a fifth of what remains right of the label, less 5 pixels of
        // margin. The first heart is centred half an icon past the label.
        int   per            = ( Util.screenWidth() - ( labelEndX + 3 + 2 ) ) / 5;
        barStartX         = labelEndX + 3 + GameCanvas.icons[1].getWidth() / 2 ;
        // Not enough room for the health bar: give the label area to the bar
        if ( barStartX + per * 4 >= Util.screenWidth() - 3 )
        {
            // With labelX = -1 render skips the name, and the five hearts share the whole width
            // from the old label start.
            labelWidth  = Util.screenWidth() - labelX;
            per         = labelWidth / 5;
            barStartX   = labelX + 3;
            labelX      = -1;
        }
        barStep = per;
        // When slots are wider than a heart icon, hearts are packed at icon width against the
        // right edge and the label grows to meet them. Example: screen 240 and icon width 12 give
        // barStartX = 240 - 1 - 60 = 179.
        if ( per > GameCanvas.icons[1].getWidth() )
        {
           barStep = GameCanvas.icons[1].getWidth();
           barStartX  = Util.screenWidth() - 1 - 5 * barStep;
           labelWidth = barStartX - labelX;
           labelEndX  = barStartX - GameCanvas.icons[1].getWidth() / 2 - 2;
        }
        
        // Scrolling item text starts 48 pixels left of the right edge and moves left from there.
        menuX              = Util.screenWidth() - 48;
        GameCanvas.setSoftkeys( 13, 22 );
            
        // Both sprite and tile drawing are limited to the map view, above the bottom bars.
        Sprite.setViewport( 0,0,viewportWidth,viewportHeight);

        Engine.setViewport( 0,0,viewportWidth,viewportHeight);
        
        // Move and attack markers exist only if the menu was open at init. render and update
        // test for null.
        if ( GameCanvas.isMenuOpen() )
        {
            ( moveMarker = Actor.create( 0,-9) ).sprite = Sprite.load( 8 );
            moveMarker.setMode( 0 );    
            moveMarker.sprite.setLooping( true );
            ( attackMarker = Actor.create( 0,-9) ).sprite = Sprite.load( 8 );
            attackMarker.setMode( 0 );  
            attackMarker.sprite.setLooping( true );
        }
        
        ( cursorMarker = Actor.create( 0,-10) ).sprite = Sprite.load( 19 );
        cursorMarker.setMode( 0 );  
        cursorMarker.prepare();
        cursorMarker.sprite.setLooping( true );
        // Parked on tile -10,-10 so it is never drawn as part of the map; drawActionMarker draws
        // it at explicit positions.
        cursorMarker.setTile( -10,-10 );
        markerBlinkTimer       = 500;
        moveMarkerVisible      = true;
        cursorMarkerActive     = false;
        cursorBlinkTimer       = 500;
        cursorMarkerVisible    = true;
        // Clears selection, last target, pause, skill blink and alarm and fade state, so a second
        // initialize starts from the same state as the first.
        selectedUnit           = -1;
        lastTargetId       = -1;
        paused                = false;
        blinkOn               = true;
        alarmActive             = false;
        alarmBlink            = true;
        alarmTimer         = -1;
        zoomTimer          = -1;
        statusOverride     = -1;
        // Centres the camera on map pixel 400,400, moved inward by clampAndScroll when the map is
        // smaller, then lets Engine reset its scroll.
        clampAndScroll( 400,400 );
        Engine.resetScroll( 0 );
    }

    /**
     * Restarts the scroll and measures the text only when the item changes, so calling it every
     * frame with the same item leaves the scroll running. With -1 the old width is kept but
     * nothing is drawn.
     */
    public static void selectItem( int item )
    {
        if ( selectedItem != item )
        {
            textScroll = 0;
            selectedItem = item;
            if ( selectedItem != -1 )
                itemTextWidth = Engine.textWidth(selectedItem);
        }
    }
    
    /**
     * Chooses the bottom-bar item for the selected unit in fixed priority: a litter shows 8 or 9,
     * then sickness shows 24, then the unit's activity. Without a selection it does nothing.
     */
    private static void chooseUnitAction()
    {
        if ( selectedUnit == -1 )
            return;
        
        if ( GameState.units[selectedUnit].getLitterSize() > 0 )
        {
            // With age 100, conceivedAt 64 gives 104 > 103 and shows item 9. 63 gives 103 and
            // shows item 8.
            if ( GameState.units[selectedUnit].conceivedAt + 40 > GameState.units[selectedUnit].age + 3 )
                selectItem( 9 );
            else
                selectItem( 8 );
            return;
        }
        
        if ( GameState.units[selectedUnit].isSick() )
        {
            selectItem( 24 );
            return;
        }
        
        // Activity 43 shows as item 14 once ability 20 is held.
        int   id = GameState.units[selectedUnit].activity;
        if ( id == 43 )
            if ( GameState.hasAbility( 20 ) )
                id = 14;
        
        // An activity of 0 or less shows item 15 outside the overview; in mode 1 the previous item
        // stays.
        if ( id > 0 )
            selectItem( id );
        else if ( mode != 1 )
            selectItem( 15 );
    }
    
    /**
     * Per-frame logic, in a fixed order: alarm blink and countdown, the overview pulse, item
     * choice and text scroll, then, outside cinematics, dialog, fade, the hover test for the
     * current action, key dispatch, hold acceleration, action upkeep, HUD slide and marker blinks.
     * The hover test runs before key dispatch so key handling sees this frame's target.
     */
    public static void update( long elapsed )
    {
        // Blink the alarm indicator and count down to its end
        if ( alarmActive )
        {
            // Blink cycle is 300 ms visible then 100 ms hidden.
            alarmBlinkTimer -= elapsed;
            if ( alarmBlinkTimer <= 0 )
            {
                if ( alarmBlink )
                {
                    alarmBlink       = false;
                    alarmBlinkTimer = 100;
                }
                else
                {
                    alarmBlink       = true;
                    alarmBlinkTimer = 300;
                }
            }

            // The countdown started by startAlarm; at its end alarmTimer goes back to -1 and the
            // whole screen is repainted so the black fill goes away.
            if ( alarmTimer > 0 )
            {
                alarmTimer -= elapsed;
                if ( alarmTimer <= 0 )
                {
                    alarmTimer = -1;
                    Engine.repaintAll();
                }
            }
        }

        // While a countdown runs, keys are still dispatched so key type 5 can open the overview,
        // but nothing else in the frame happens.
        if ( alarmTimer != -1 )
        {
            GameCanvas.dispatchKeys();
            return;
        }
        
        if ( mode == 1 )
        {
            // Pulse: animSize grows from 0 to gridUnit over 600 ms, then the direction flips and
            // the same count is subtracted from gridUnit. Example: gridUnit 5 after 300 ms gives 2
            // while growing and 3 while shrinking.
            animElapsed = (int) ( animElapsed + elapsed );
            animSize = animElapsed * gridUnit / 600;
            
            if ( animDirection < 0 )
                animSize = gridUnit - animSize;
            
            if ( animDirection >= 0 && animSize >= gridUnit )
            {
                animDirection = -1;
                animElapsed    = 0;
                animSize       = gridUnit;
            }
            
            if ( animDirection < 0 && animSize <= 0 )
            {
                animDirection = 1;
                animElapsed    = 0;
                animSize       = 0;
            }
                        
            // In the overview, a selected unit that no longer exists or has died is replaced by
            // the next unit through cycleSelection(1).
            if ( selectedUnit != -1 && GameState.units[selectedUnit] != null )
                if ( GameState.units[selectedUnit].exists()
                        && !GameState.units[selectedUnit].isDead() )
                {
                }
                else
                   cycleSelection( 1 );
        }
        if ( mode == 1 || mode == 2 )
        {
            if ( mode == 2 )
                selectItem( 120 );
            else
                chooseUnitAction();
        }
        // Scroll the item text along the bottom bar
        if ( selectedItem != -1 )
        {
            // Wraps once the text start, menuX - textScroll, is more than the text width plus four
            // characters left of the screen's left edge. Example: menuX 192, width 100, charWidth
            // 6 resets when textScroll passes 268.
            if ( textScroll > itemTextWidth + menuX -
                    4 * Engine.charWidth )
            {
                textScroll = 0;
            }
            else if ( elapsed > 0 )
                // 230 / 60 (3) px per 60 ms of the frame's time, so 3 px at 65 ms.
                textScroll = (int) ( textScroll + 230L / 60L * elapsed / 60L );
        }
        
        // During a cinematic, only ids 3 and 11 let the rest of the frame run.
        if ( Flags.cinematic && Flags.currentId != 3 && Flags.currentId != 11 )
            return;
        if ( mode == 0 )
                Dialog.update( elapsed );
        // While fading, nothing below runs: no hover test, no key dispatch and no HUD slide; the
        // camera keeps following the selected unit.
        if ( zoomTransition )
        {
            updateFade( elapsed );
            if ( selectedUnit != -1 )
                focusUnit( selectedUnit );
            return;
        }
        else
        {
            // In mode 0 the cursor, and the carried unit when action is 2, are marked for repaint
            // every frame, so their animation shows even when the cursor stands still.
            if ( mode == 0 )
            {
                clipToSprite( cursorSprite );
                if ( action == 2 )
                    clipToSprite( GameState.units[selectedUnit].actor.sprite );
            }
        
        // Cleared before key dispatch; input handling sets it again when a direction arrives this
        // frame.
        pointerHeld  = false;
        
        if ( mode != 1 && mode != 2  )
        {
        
            // Each frame starts from the unit's own status icon; only the action 2 branch below
            // may replace it.
            statusOverride = -1;
            switch ( action )
            {
                case 0:

                    // With selectedAllowed true the first unit under the cursor is returned at
                    // once, so units win over objects when nothing is carried.
                    Actor hovered             = findActorAt( null,true );
                    if ( hovered == null )
                    {
                        // On empty ground the tile under the cursor's top-left corner decides:
                        // cell type 4 shows item 242, anything else clears the item.
                        int cornerX   = cursorX -
                                cursorWidth / 2;
                        int cornerY  = cursorY -
                                cursorHeight / 2;
                        if ( GameState.isCellType( Util.toColumn( cornerX ),
                                Util.toRow( cornerY ),
                                4 ) )
                            selectItem( 242 );
                        else
                            selectItem( -1 );
                    }
                    else
                    {
                        switch ( hovered.getType() )
                        {
                            case -1:
                            case -5:
                                // Types -1 and -5 are matched to their unit by the actor
                                // reference.
                                int  unit = -1;
                                for( int a = 0; a < 30; a++ )
                                {
                                    Unit candidate = GameState.units[a];

                                    if ( candidate != null &&
                                            candidate.actor == hovered )
                                    {
                                        unit = a;
                                        break;
                                    }
                                }
                                        

                                // A busy unit shows item 237 and cannot be picked up from here.
                                if ( GameState.units[unit].isBusy() )
                                {
                                    lastTargetId = hovered.getType();
                                    selectItem( 237 );
                                }
                                else
                                {
                                        // A unit whose path node maps to offset 95 is left out of
                                        // hover selection.
                                        if
                                        (
                                            GameState.units[unit].pathNode != -1
                                            &&
                                            GameCanvas.indexOffsets[GameState.units[unit].pathNode] == 95
                                        )                                            
                                            break;
                                        
                                        // The hover pick happens only after the cursor has rested
                                        // 200 to 500 ms. Example: at 350 ms it qualifies; after
                                        // 500 ms a resting cursor no longer selects, so another
                                        // move is needed.
                                        if ( idleTime < 200 )
                                            break;
                                        
                                        if ( idleTime > 500 )
                                            break;
                                        
                                        int actorX   = hovered.screenX;
                                        int actorY   = hovered.screenY;
                                        
                                        // Hit area of the unit's body on screen
                                        int   minX  = actorX;
                                        int   maxX  = actorX + 28;
                                        int   minY  = actorY + 8;
                                        int   maxY  = actorY + 34;
                                        // Overlap test between the cursor rectangle and a 28 by 26
                                        // body box that starts 8 pixels below the actor's screen
                                        // position.
                                        if 
                                        (
                                            cursorY - cursorHeight / 2 <= maxY
                                            &&
                                            cursorY + cursorHeight / 2 >= minY
                                            &&
                                            cursorX + cursorWidth / 2 >= minX
                                            &&
                                            cursorX - cursorWidth / 2 <= maxX
                                        )
                                        {
                                            // Selecting zeroes the push offsets so onPointerEvent
                                            // measures the push from here, then chooses the unit's
                                            // item and plays a sound chosen by the category or
                                            // program offset of its path node.
                                            selectedUnit   = unit;
                                            setAction( (short) 1 );
                                            touchOffsetX = touchOffsetY = 0;
                                            lastTargetId = hovered.getType();
                                            chooseUnitAction();
                                            if 
                                            (
                                                GameState.units[selectedUnit].pathNode != - 1
                                            )
                                            {
                                                if 
                                                (  
                                                    Scheduler.category
                                                    (
                                                        GameState.units[selectedUnit].pathNode
                                                    )
                                                    ==
                                                    1
                                                )
                                                    GameState.playSound( 22,false );
                                                else
                                                if
                                                (
                                                    GameCanvas.indexOffsets
                                                    [
                                                      GameState.units[selectedUnit].pathNode  
                                                    ]
                                                    ==
                                                    503
                                                )
                                                    GameState.playSound( 19,false );
                                                else
                                                if
                                                (
                                                    GameCanvas.indexOffsets
                                                    [ GameState.units[selectedUnit].pathNode  ]
                                                    ==
                                                    559
                                                )
                                                    GameState.playSound( 33,false );
                                                
                                            }
                                        }
                                }
                                break;


                            default:
                                // Any other actor type shows the icon from getActionIcon, or no
                                // item when that returns 0 or less.
                                lastTargetId = hovered.getType();
                                                                
                                int actionId = getActionIcon( hovered );
                                if( actionId > 0 )
                                { 
                                    selectItem( actionId );
                                }
                                else
                                    selectItem( -1 );
                        }
                    }

                    break;
                case 1:
                    // While selected, the bottom bar follows the unit's own state.
                    chooseUnitAction();

                    break;

                case 2:    
                    // The carried unit's own actor is excluded, and selectedAllowed is false, so
                    // objects under the cursor win over standing units.
                    actionTimer = 0;
                    hovered =
                            findActorAt
                            (
                                GameState.units[selectedUnit].actor,
                                false
                            );

                    if ( hovered == null )
                    {
                        int cornerX   = cursorX - cursorWidth / 2;
                        int cornerY  = cursorY - cursorHeight / 2;                        
                        // Dropping onto cell type 4 shows item 242 and status icon 0.
                        if ( GameState.isCellType( Util.toColumn( cornerX ), Util.toRow( cornerY ), 4 ) )
                        {
                            selectItem( 242 );
                            statusOverride = 0;
                        }
                        else
                        {
                            // Cell type 3 shows status icon 3 once ability 8 is held.
                            boolean   onFlag3Tile = GameState.isCellType( Util.toColumn( cornerX ),
                                    Util.toRow( cornerY ), 3 );

                            if ( onFlag3Tile && GameState.hasAbility( 8 ) )
                                statusOverride = 3;

                            selectItem( -1 );
                        }
                    }
                    else
                    {
                        lastTargetId = hovered.getType();
                        
                        int actionId = getActionIcon( hovered );
                        if( actionId > 0 )
                        { 
                            selectItem( actionId );
                        }
                        else
                            selectItem( -1 );
                        
                        // If the carried unit can attack and hovers a unit: a sick living target
                        // shows status 3, a living target of another side shows 2, and other
                        // targets keep the unit's own icon.
                        if (
                               GameState.units[selectedUnit].canAttack()
                               && hovered.getType() == -1 
                           )
                        {
                            int  unit = Scheduler.unitOf( hovered );

                            if ( GameState.units[unit].isSick()
                                    && !GameState.units[unit].isDead() )
                            {
                               statusOverride = 3; 
                            }                              
                            else if ( GameState.units[unit].getSide() !=
                                    GameState.units[selectedUnit].getSide()
                                    && !GameState.units[unit].isDead() )
                            {
                               statusOverride = 2; 
                            }

                            
                        }
                        else
                        {
                            // Any other target shows the tier that getCodeTier gives for its type
                            // as the status icon.
                            int  idx = GameState.getCodeTier( hovered.getType() );

                            statusOverride = idx;
                        }
                    }
                    
                    break;
            }
        }
        
        // Key handling happens here, after the hover state is known and pointerHeld has been
        // cleared.
        GameCanvas.dispatchKeys();

        // Holding a direction speeds the cursor up after three seconds
        if ( !pointerHeld )
        {
            idleTime += elapsed;
            pressTime = 0;
        }
        else
        {
            pressTime += elapsed;

            if ( pressTime >= 3000 && pressTime <= 4500 )
            {
                // Between 3 and 4.5 seconds of holding, dragDistance climbs linearly from 0 to 20
                // pixels. Example: 3750 ms gives 750 * 2000 / 100 = 15000, then / 1500 = 10 extra
                // pixels per step.
                dragDistance = (int) ( ( pressTime - 3000 ) * 10 * 200 ) / 100;
                dragDistance = dragDistance / 1500;
            }
            else if ( pressTime > 4500 )
            {
                dragDistance = 20;
            }
            else
                dragDistance = 0;
        }

        // While a dialog is open the cursor, action upkeep, HUD slide and blinking are all frozen.
        if ( !Dialog.active )
        {
            
            // Mode 2 only animates the cursor sprite and wraps animTimer.
            if ( mode == 2 )
            {
                cursorSprite.update( elapsed );
                animTimer += elapsed;
                if ( animTimer > 500 )
                    animTimer = 0;
                return;
            }
            
            if ( mode != 0 )
                return;
            switch ( action )
            {
                case 1:
                    // A selected unit is followed by camera and cursor; the selection ends once
                    // the unit has departed, or died unless flags allow downed units.
                    focusUnit( selectedUnit );
                    if 
                    (
                        !GameState.units[selectedUnit].isDeparted()
                        &&
                        ( !GameState.units[selectedUnit].isDead() || Flags.allowsDownUnits() )
                    )
                    {
                        break;  
                    }
                    
                    setAction( (short) 0 );
                    selectedUnit = -1;
                    
                    break;

                case 2:    
                    // A carried unit that departs or dies, with downed units not allowed, is
                    // dropped and sent toward target 95.
                    if 
                    (
                        GameState.units[selectedUnit].isDeparted()
                        ||
                        ( GameState.units[selectedUnit].isDead() && !Flags.allowsDownUnits() )
                    )                    
                    {
                        // cancelSelection clears selectedUnit, so the index is saved first for the
                        // target, the step and beginMove.
                        int unit = selectedUnit;
                        cancelSelection();    
                        GameState.units[unit].setTarget
                            ( 95 );
                        Pathing.step(unit);
                        GameState.units[unit].beginMove();
                        break;
                    }
                    
                    // Keeps the carried unit in animation 9; if something else changed it, the
                    // task is reset and both states are cleared again.
                    if ( GameState.units[selectedUnit].actor.sprite.currentAnimation() != 9 )
                    {
                        GameState.units[selectedUnit].resetTask();
                        GameState.units[selectedUnit].setAnimation( 9,true );
                        GameState.units[selectedUnit].setState( -1,false );
                        GameState.units[selectedUnit].setState( -1,true );
                    }
                    break;
                case 3:
                    // After a drop the camera follows the unit until the cursor's drop animation
                    // finishes, then the cursor returns to the selected state.
                    focusUnit( selectedUnit );
                    if ( !cursorSprite.isAnimating() )
                        setAction( (short) 1 );

                    break;
            }

            cursorSprite.update( elapsed );
            
            // Slide the HUD in while something is selected
            if ( selectedUnit == -1 && ( selectedUnit != -1 || selectedItem == -1 ) )
            {
                if ( hudOffset != 0 )
                {
                    hudOffset = 0;
                    Engine.repaintAll();
                }
            }
            else
            {
                
                // Slides in at 30 * elapsed / 500 pixels per frame. Example: a 100 ms frame adds
                // 6, so the bar is fully in after about three frames, capped at 15.
                if ( hudOffset < 15 )
                    hudOffset += ( 30 * elapsed ) / 2 / 250;
                
                if ( hudOffset > 15 )
                    hudOffset = 15;
            }
        
            // Arrow glyphs blink only while a tutorial pointer target exists and the last render
            // drew no drop marker; otherwise the blink restarts visible.
            if ( Flags.pointerTarget != -1 && showTargets )
            {
                markerBlinkTimer -= elapsed;
                
                if ( markerBlinkTimer <= 0 )
                {
                    markerBlinkTimer = 500;
                    moveMarkerVisible = !moveMarkerVisible;
                }
            
                // Both arrow sprites are marked for repaint so their animation shows.
                if ( moveMarker != null && attackMarker != null )
                {
                    clipToSprite( moveMarker.sprite );
                    clipToSprite( attackMarker.sprite );
                }
            }
            else
            {                
                markerBlinkTimer = 500;
                moveMarkerVisible = true;
            }
            
            if ( cursorMarkerActive )
            {
                // The corner marker's glyph blinks at 500 ms while drawActionMarker drew it last
                // frame.
                cursorBlinkTimer -= elapsed;
                
                if ( cursorBlinkTimer <= 0 )
                {
                    cursorBlinkTimer = 500;
                    cursorMarkerVisible = !cursorMarkerVisible;
                }
            
                clipToSprite( cursorMarker.sprite );
            }
            else
            {
                cursorBlinkTimer = 500;
                cursorMarkerVisible = true;
            }
        }
        }
    }

    /**
     * Handles one input event: keyColumn and keyRow are direction steps, multiplied by 10 pixels,
     * and keyType selects an action: 4 picks up or drops, 5 opens the overview, 6 starts a new
     * game, 7 toggles help, 8 cancels. Input is dropped in ids 3 and 13, in cinematics and while
     * fading.
     */
    public static void onPointerEvent( int keyColumn, int keyRow, int keyType )
    {
        if ( Flags.currentId == 3 || Flags.currentId == 13 )
            return;
        
        if ( Flags.cinematic )
            return;
        
        if ( zoomTransition )
            return;
        
        // During the alarm countdown only key type 5 with ability 0 does anything: it opens the
        // overview exactly as in mode 0 and stops the alarm.
        if ( alarmTimer != -1 )
        {
            if
            (
                keyType != 5 
            )
                return;
	    
            if( !GameState.hasAbility( 0 ) )
            {
               return;
            }
		
            if ( selectedUnit == -1 )
            {
                selectItem( 256 );

            }
            hudOffset = 15;
            mode = 1
                    ;
            GameCanvas.setSoftkeys( 21,22 );
            stopAlarm();

            

            GameCanvas.clearKeyQueue();
            GameCanvas.setMenuMode( 2);
            
            return;
        }
        
        if ( !paused )
        {
            // Any direction resets the hover timer and marks the direction as held, which drives
            // the speed-up in update.
            if ( keyColumn != 0 || keyRow != 0 )
            {
                idleTime = 0;
                pointerHeld = true;
            }
        }
        // An open dialog takes all input; when it closes with screenState 3, the screen is
        // repainted and leftover keys are dropped.
        if( Dialog.active )
        {
          Dialog.handleInput( keyColumn, keyRow, keyType );
          if( !Dialog.active && GameCanvas.screenState == 3 )
          { 	    
            Engine.repaintAll();  
	    
            GameCanvas.clearKeyQueue();	    
          }
          return;
        }

        if ( !paused )
        {
        switch ( mode )
        {
            case 0:
                movement:
                {
                if ( keyColumn != 0 || keyRow != 0 )
                {
                    // One press moves 10 pixels plus the hold bonus. Example: with dragDistance
                    // 20, a step right moves the cursor 30 pixels.
                    int   stepY = cursorY + keyRow * 10;
                    int   stepX = cursorX + keyColumn * 10;
                    
                    int   targetY = stepY + keyRow * dragDistance;
                    int   targetX = stepX + keyColumn * dragDistance;
                    // In id 2 the cursor may only enter tiles within the flag rectangle; a move
                    // that would leave it is dropped whole.
                    if ( Flags.currentId == 2)
                    {
                        int   column = Util.toColumn( targetX );
                        int   row    = Util.toRow( targetY );
                        
                        if ( row >= Flags.minRow && 
                            row <= Flags.maxRow &&
                            column >= Flags.minColumn && 
                            column <= Flags.maxColumn  )
                        {
                            moveCursor( targetX, targetY );
                        }
                    }
                    else
                        moveCursor( targetX, targetY );
                    
                    // Pushing away from the selected unit drops the selection
                    if ( action == 1 )
                    {
                        // The push accumulates 10 per press, so two presses away from the unit
                        // reach the 20 threshold.
                        touchOffsetX += keyColumn * 10;
                        touchOffsetY   += keyRow * 10;
                        
                        if ( Util.abs( touchOffsetX ) >= 20 ||
                                Util.abs( touchOffsetY ) >= 20 )
                        {
                            int newX   = cursorX;
                            int newY   = cursorY;
                            
                            short unitX = GameState.units[selectedUnit].actor.screenX;
                            int unitY = GameState.units[selectedUnit].actor.screenY;
                            unitY += 8;
                            
                            // The axis with the larger push wins; equal pushes count as vertical.
                            // Left and right place the cursor just outside the 28-pixel body at
                            // mid-height, up and down just above or below it at the body's centre
                            // column.
                            boolean horizontal = Util.abs( touchOffsetX )
                                    -
                                    Util.abs( touchOffsetY ) > 0;                            
                            if 
                            (
                                touchOffsetX > 0 && horizontal
                            )
                            {
                                newX   = unitX + 28 +
                                        cursorWidth / 2 + 1;
                                newY   = unitY + 13;
                            }
                            else if ( touchOffsetX < 0 && horizontal )
                            {
                                newX   = unitX - cursorWidth / 2 - 1;
                                newY   = unitY + 13;
                            }
                            else if ( touchOffsetY > 0  )
                            {
                                newX   = unitX + 14;
                                newY   = unitY + 26 + cursorHeight / 2 + 1;
                            }
                            else if ( touchOffsetY < 0 )
                            {
                                newX   = unitX + 14;
                                newY   = unitY - cursorHeight / 2 - 1;
                            }    
                            
                            // In id 2 a jump out of bounds is undone: the push is rolled back and
                            // the movement block is left, so the unit stays selected.
                            if ( Flags.currentId == 2)
                            {
                                int   column = Util.toColumn( newX );
                                int   row    = Util.toRow( newY );

                                if ( row <  Flags.minRow || 
                                    row > Flags.maxRow ||
                                    column < Flags.minColumn || 
                                    column > Flags.maxColumn  )
                                {
                                    touchOffsetX -= keyColumn * 10;
                                    touchOffsetY  -= keyRow * 10;
                                    break movement;
                                }
                            }
                            
                            // Leaving the unit clears the selection and the item and repaints the
                            // map so the unit's highlight goes away.
                            setAction( (short) 0 );
                            moveCursor( newX,newY );
                            selectedUnit = -1;
                            actionTimer = 0;
                            selectItem( -1 );
                            Engine.repaintMap();
                        }
                    }
                }
                }
                if ( keyType == 7 )
                {
                    // Help toggling is blocked while tutorial flags are active.
                    if ( Flags.isActive() )
                    {
                        break;
                    }
                    GameCanvas.toggleHelp();
                }
                
                if ( keyType == 4 )
                {
                    // Key type 4 on a selected unit picks it up.
                    if ( action == 1 )
                    {
                        // specialLift marks a unit lifted with cargo or a special item. Such a unit
                        // is lifted twice and gets only setState(-1,true).
                        boolean   specialLift = false;
                        // A unit carrying an object drops an effect of type -17 minus the object's
                        // value at the tile below it and sets flag 53.
                        if ( GameState.units[selectedUnit].carriedObject != 0 )
                        {
                            GameState.spawnEffect( -2 - 15 - GameState.units[selectedUnit].carriedObject,
                            GameState.units[selectedUnit].actor.tileX,
                            GameState.units[selectedUnit].actor.tileY + 1,
                            GameState.units[selectedUnit].actor.offsetX,
                            GameState.units[selectedUnit].actor.offsetY - 2 );
                            Flags.set( 53 );
                            specialLift = true;
                            GameState.playSound( 25,false );
                        }
                        
                        // Units whose path node program starts at 14 or lies in 689 to 737, or
                        // whose parent's node is 804, also count as a special lift.
                        if ( GameState.units[selectedUnit].pathNode != -1 )
                        {
                            int programStart = 
                                    GameCanvas.indexOffsets[GameState.units[selectedUnit].pathNode];
                            if ( programStart == 14 || 
                                ( programStart >= 689 && programStart <= 737 ) ||
                                        
                                    ( GameState.units[selectedUnit].parentIndex != -1 &&
                                    GameCanvas.indexOffsets[ GameState.units[GameState.units[selectedUnit].parentIndex].pathNode] == 804 ) )
                                    
                            {
                                GameState.playSound( 25,false );
                                specialLift = true;
                            }
                        }
                        
                        // The action becomes 2 before the effects and states below, so the cursor
                        // shows the carried look from this frame on.
                        setAction( (short) 2 );
                        
                        if ( GameState.isCellType(
                             GameState.units[selectedUnit].actor.tileX,
                             GameState.units[selectedUnit].actor.tileY + 1,
                             1 ) )
                        {
                            GameState.spawnEffect( -4,
                            GameState.units[selectedUnit].actor.tileX,
                            GameState.units[selectedUnit].actor.tileY + 1,
                            GameState.units[selectedUnit].actor.offsetX,
                            GameState.units[selectedUnit].actor.offsetY - 2 );
                            
                            
                        }
                        
                        // The unit's old screen area is invalidated before setTile(-10,-10) takes
                        // it off the map; while carried, render draws it at the cursor instead.
                        Engine.invalidate( GameState.units[selectedUnit].actor.screenX, 
                                GameState.units[selectedUnit].actor.screenY,
                                GameState.units[selectedUnit].actor.width, 
                                GameState.units[selectedUnit].actor.height );
                        GameState.units[selectedUnit].resetTask();
                        GameState.units[selectedUnit].lift();
                        GameState.units[selectedUnit].setAnimation( 9,true );
                        
                        if ( specialLift )
                        {
                            GameState.units[selectedUnit].lift();
                            GameState.units[selectedUnit].setState( -1,true );
                        }
                        else
                        {
                            GameState.units[selectedUnit].setState( -1,false );
                            GameState.units[selectedUnit].setState( -1,true );
                        }
                        
                        GameState.units[selectedUnit].actor.setTile( -10,-10 );
                        
                        selectItem( -1 );
                        Engine.repaintMap();
                        
                        // Tutorial: the first pickup sets flag 7; a later pickup with flag 2 set
                        // and flag 24 unset sets flag 24.
                        if ( Flags.isActive() )
                        {
                            if ( !Flags.isSet( 7 ) )
                            {
                                Flags.set( 7 );
                            }
                            else if ( Flags.isSet( 2 ) &&
                                    !Flags.isSet( 24 ) )
                            {
                                Flags.set( 24 );
                            }
                        }
                    }
                    else if ( action == 2 )
                    {

                        Engine.repaintMap();
                        setAction( (short) 3 );
                        syncUnitPosition(selectedUnit);
                        GameState.units[selectedUnit].resetTask();
                        // In tutorial step 0, dropping unit 0 onto cell type 1 completes the step
                        // and leaves the switch, so no interaction or drop effect happens.
                        if ( Flags.current() == 0  )
                        {
                            if ( 
                                    selectedUnit == 0
                                    &&
                                    GameState.isCellType
                                    (
                                        GameState.units[selectedUnit].actor.tileX,
                                        GameState.units[selectedUnit].actor.tileY + 1,
                                        1
                                    )
                              )
                            {
                                Flags.complete();
                                GameState.playSound( 27,false );
                                break;
                            }
                        }

                        // The target is taken before moveToFreeTile, so the interaction uses what
                        // lay under the cursor even if the unit is moved up.
                        Actor target = findActorAt
                                (GameState.units[selectedUnit].actor,false);

                        moveToFreeTile();

                        GameState.units[selectedUnit].actor.setOffset( 
                                GameState.units[selectedUnit].actor.offsetX,
                                7 );

                        GameState.units[selectedUnit].resetTask();
                        
                        Scheduler.interact( selectedUnit,target );
                        
                        // The drop effect is -4 over cell type 1 and -2 elsewhere, spawned at the
                        // tile below the unit's final position.
                        int   dropEffect = -2;
                        if ( GameState.isCellType(
                             GameState.units[selectedUnit].actor.tileX,
                             GameState.units[selectedUnit].actor.tileY + 1,
                             1 ) )
                            dropEffect = -4;
                        
                        GameState.spawnEffect( dropEffect,
                             GameState.units[selectedUnit].actor.tileX,
                             GameState.units[selectedUnit].actor.tileY + 1,
                             GameState.units[selectedUnit].actor.offsetX,
                             GameState.units[selectedUnit].actor.offsetY - 2 );
                    }
                }
                // Key type 8 leaves mode 0 handling here, before the overview and queue-clearing
                // steps.
                if ( keyType == 8 )
                {
                    break;
                }
                
                if ( keyType == 5 )
                {
                    // The overview needs ability 0 and is blocked while tutorial flags are active.
                    if ( !GameState.hasAbility( 0 ) || Flags.isActive() )
                        break;
                        
                    if ( selectedUnit == -1 )
                        selectItem( 256 );
                    
                    // Opening the overview shows the HUD at once and stops any alarm; without a
                    // selection the bar shows item 256.
                    hudOffset = 15;
                    mode = 1;
                    GameCanvas.setSoftkeys( 21,22 );
                    stopAlarm();
                    

                    GameCanvas.clearKeyQueue();
                    GameCanvas.setMenuMode( 2);
                }
                
                // Action keys clear the queue so repeated events do not act twice.
                if 
                ( 
                    (   keyType == 5
                        ||
                        keyType == 4       
                        ||
                        keyType == 8 
                    )
                 
                )
                {
                    GameCanvas.clearKeyQueue();
                }

                break;
            case 1:
                // In the overview vertical input is ignored, and left or right cycle through the
                // units.
                if ( keyRow != 0 )
                    break;

                cycleSelection( keyColumn );
                
                // Keys other than 4 and 5 stay in the overview; type 8 while carrying drops the
                // unit at the cursor position.
                if 
                ( 
                    !(  keyType == 5 ||
                        keyType == 4  
                    ) 
                )
                {
                    if ( keyColumn != 0 || keyType == 8 )
                    {
                        GameCanvas.clearKeyQueue();
                    }
                    if ( keyType == 8 )
                    {
                        if ( action == 2 )
                        {
                            setAction( (short) 3 );
                            syncUnitPosition(selectedUnit);
                
                            GameState.units[selectedUnit].resetTask();
                        }
                    }
                    break;
                }
                
                // Keys 4 and 5 close the overview; a selected unit that is not carried becomes
                // selected on the map and the camera jumps to it at once.
                mode = 0;
                GameCanvas.setSoftkeys( 13, 22 );
                if ( selectedUnit != -1 )
                {
                    if ( action != 2 )
                    {
                        setAction( (short) 1 );
                        scrollCameraTo( GameState.units[selectedUnit].actor,
                                0 );
                        actionTimer = 0;
                    }
                }
                Engine.repaintAll();
                GameCanvas.clearKeyQueue();
                GameCanvas.setMenuMode( 0);

                break;
            case 2:
                
                break;
        }
        }

        // Key type 6 starts a new game in any mode, even while paused.
        if ( keyType == 6 )
        {
            GameCanvas.startNewGame();
        }
    }
    
    /**
     * Needs a selected unit; a carried unit is first placed under the cursor so it is not left
     * parked off the map.
     */
    public static void cancelSelection()
    {
        if ( action == 2 )
            syncUnitPosition(selectedUnit);
        setAction( (short) 0 );
        GameState.units[selectedUnit].resetTask();
        selectedUnit = -1;
    }
    
    // Moves the carried unit up to the nearest free tile
    private static void moveToFreeTile()
    {
        // Checks the tile below the actor (row tileY+1), the row every tile test here uses. If
        // that tile is blocked, candidates at decreasing row numbers are tried: straight, then
        // column +a, then column -a, with a growing by one. The loop ends when a candidate is
        // found, or when the rows run out below row 0; the unit then stays where it was dropped.
        Unit unit         = GameState.units[selectedUnit];
        
        int   unitX    = unit.actor.tileX;
        int unitY    = unit.actor.tileY + 1;
        
        if ( isWalkable( unitX,unitY ) )
            return;
        
        // A unit at a negative column with row 0 or less is snapped to tile 0,0 and sent on the
        // route at 652, the way back to the camp.
        if ( unitX < 0 && unitY <= 0 )
        {
            unit.actor.setTile( 0, 0 );
            unit.setTarget( 652 );
            return;
        }

        // Example: a unit dropped at column 5 over a blocked row 10 tries 5,9 then 6,9 then 4,9,
        // then 5,8 and so on.
        int   a        = 1;
        
        while ( unitY - a >= 0 )
        {
            if ( isWalkable( unitX,unitY - a ) )
            {
                unit.actor.setTile( unitX, unitY - a );
                break;
            }
            
            if ( isWalkable( unitX + a,unitY - a ) )
            {
                unit.actor.setTile( unitX + a,unitY - a );
                break;
            }
            
            if ( isWalkable( unitX - a,unitY - a ) )
            {
                unit.actor.setTile( unitX - a,unitY - a );
                break;
            }

            a++;
        }
    }

    /**
     * A tile is walkable when it lies within the map and is not cell type 2; tiles outside the map
     * never count.
     */
    private static boolean isWalkable( 
            int tileX,
            int tileY )
    {
        if ( tileX < 0 || tileX >= Engine.mapWidth )
            return false;
        
        if ( tileY < 0 || tileY >= Engine.mapHeight )
            return false;
            
        return !GameState.isCellType( tileX,tileY,2 );
    }

    /**
     * Moves the selection by one unit in the sign of delta; a carried unit is first dropped at the
     * cursor and moved to a free tile, without the interaction a normal drop makes.
     */
    private static void cycleSelection( int delta )
    {
        if ( GameState.unitCount == 0 )
            return;
        
        if ( delta == 0 )
            return;
        
        if ( action == 2 )
        {
            setAction( (short) 3 );
            syncUnitPosition(selectedUnit);
            
            GameState.units[selectedUnit].resetTask();
            moveToFreeTile();
        }
        
        if ( delta > 0 )
            selectedUnit   = GameState.nextUnitIndex( selectedUnit );
        else
            selectedUnit   = GameState.prevUnitIndex( selectedUnit );
        
        chooseUnitAction();
    }
    
    /**
     * Picks the icon id shown for an actor under the cursor: some types get a fixed answer from
     * progress, abilities or difficulty; the rest read params[1 + tier] and fall back to the
     * type's default table when that is -1. Any exception returns the icon found so far.
     */
    private static int getActionIcon( Actor actor )
    {
        short icon = -1;
        if ( actor == null)
            return -1;
        
        try
        {
            if ( actor.params == null )
                return -1;
        
            switch(actor.getType())
            {
                case -14:
                    icon = 236;
                    return icon;
                case 2:
                    // For types 2, 11 and 15 to 18, a negative progress level hides the icon,
                    // level 0 shows icon 236, and a positive level falls through to the params
                    // lookup.
                    if ( GameState.getProgressLevel(0) < 0 )
                    {
                        icon = -1;
                        return icon;
                    }
                    if ( 
                        GameState.getProgressLevel(0) == 0 )
                        icon = 236;

                    break;
                case 11:
                    if ( GameState.getProgressLevel(5) < 0 )
                    {
                        icon = -1;
                        return icon;
                    }
                    if
                    (
                        GameState.getProgressLevel(5) == 0
                    )
                        icon = 236;

                    break;
                case 15:
                    if ( GameState.getProgressLevel(1) < 0 )
                    {
                        icon = -1;
                        return icon;
                    }
                    if ( GameState.getProgressLevel(1) == 0 )
                        icon = 236;

                    break;
                case 16:
                    if ( GameState.getProgressLevel(2) < 0 )
                    {
                        icon = -1;
                        return icon;
                    }
                    if ( GameState.getProgressLevel(2) == 0 )
                        icon = 236;

                    break;
                case 17:
                    if ( GameState.getProgressLevel(3) < 0 )
                    {
                        icon = -1;
                        return icon;
                    }
                    if ( GameState.getProgressLevel(3) == 0 )
                        icon = 236;

                    break;
                case 18:
                    if (GameState.getProgressLevel(4) < 0 )
                    {
                        icon = -1;
                        return icon;
                    }
                    if ( GameState.getProgressLevel(4) == 0 )
                        icon = 236;

                    break;
                case 19:
                    if ( GameState.hasAbility( 20 ) )
                    {
                        return 14;
                    }

                    break;
                case 23:                    
                    // With task 668 the icon follows difficulty: above 6000 gives 244, below 4500
                    // gives 245, and 4500 to 6000 gives 243.
                    if ( Scheduler.hasTask( 668 ) )
                    {
                        if ( GameState.getDifficulty() > 6000 )
                            return 244;
                        if ( GameState.getDifficulty() < 4500 )
                            return 245;

                        return 243;
                    }

                    break;

            }

            // Fall back to the type's default icons when the actor has none
            if ( actor.params.length > 1 && icon == -1 )
            {
                // Example: a type 15 actor with level 1 above 0 and task 209 has tier 1 and shows
                // params[2]; if that is -1 the default table's entry 2 is used.
                icon = actor.params[1 + getActionTier(actor)];
                if ( icon == -1 )
                {
                    short defaults[] = Util.defaultIcons(actor.getType());
                    if ( defaults != null )
                        icon = defaults[1 + getActionTier(actor)];
                }
            }

        }
        catch(Exception ex)
        {}
        return icon;
    }
    
    /**
     * Returns 0, 1 or 2 as an offset into an actor's icon params, chosen per type by tasks,
     * abilities, flags and stats; types not listed get 0.
     */
    private static int getActionTier( Actor actor )
    {
        int   id = 0;
        switch(actor.getType())
        {
            case 2:
                if(Scheduler.hasTask(167))
                    id = 1;

                break;
            case 3:
                if(!Scheduler.hasTask(30))
                    id = 1;

                break;
            case 6:
                if(!GameState.isFlagSet(4))
                {
                    id = 2;
                    break;
                }
                if(GameState.getStat(2) == 0)
                    id = 1;

                break;
            case 11:
                if(Scheduler.hasTask(380))
                    id = 1;

                break;
            case 15:
                if(Scheduler.hasTask(209))
                    id = 1;

                break;
            case 16:
                if(Scheduler.hasTask(251))
                    id = 1;

                break;
            case 17:
                if(Scheduler.hasTask(294))
                    id = 1;

                break;
            case 18:
                if(Scheduler.hasTask(337))
                    id = 1;

                break;
            case 10:
                if(!GameState.hasAbility(20))
                {
                    id = 2;
                    break;
                }
                if(GameState.unitCount < 30)
                    id = 1;

                break;
            case -50:
            case 28:
                if(Scheduler.hasTask(443))
                    id = 1;
                else
                    id = 2;

                break;
            case 14:
                if(GameState.hasAbility(13))
                {
                    if(GameState.getStat(3) == 0)
                        id = 1;
                } else
                {
                    id = 2;
                }
                break;
            case 21:
                if(Scheduler.hasTask(79))
                    id = 0;
                else
                if(Scheduler.hasTask(43))
                    id = 1;
                else
                if(Scheduler.hasTask(160))
                    id = 2;
                break;
            case 23:
                if(Scheduler.hasTask(460))
                    id = 1;
                else
                if(Scheduler.hasTask(668))
                    id = 0;
                else
                    id = 2;
            break;
            
        }
        return id;
    }
    
    /**
     * Puts the cursor on the unit, and while it is selected outside id 1 also scrolls the camera.
     * The first call after setAction(1) scrolls over 1000 ms; later calls pass the scroll time
     * left, so the target follows the unit without restarting the duration, and once it reaches 0
     * the camera jumps.
     */
    public static void focusUnit( int unit )
    {
        moveCursor( Util.actorX( GameState.units[unit].actor ),
               Util.actorY( GameState.units[unit].actor ) );
        
        if ( Flags.currentId != 1 && action == 1 )
        {
            int   timeLeft;
                if( (timeLeft =  (int)Engine.scrollTimeLeft()) >= 0
                        &&
                    actionTimer !=0
                   )
                {
                  actionTimer = timeLeft;
                }

            scrollCameraTo( GameState.units[unit].actor,
                    actionTimer );
        }
    }

    /**
     * Converts tile to map pixels with 16-pixel tiles and rows counted from the bottom. Example:
     * mapHeight 40 and tileY 10 give (40 - 10 - 2) * 16 = 448 before the actor's offset is
     * subtracted.
     */
    public static void scrollCameraTo( Actor actorA,long time )
    {
        int   offsetX = actorA.tileX 
        << 4;
        int   offsetY = ((Engine.mapHeight - actorA.tileY - 1) - 1) << 4;
        
        scrollTo
        (
            offsetX + actorA.offsetX,
            offsetY - actorA.offsetY,
            time
        );
    }
    
    /**
     * Keeps the requested camera centre at least half a viewport from each map edge, then hands
     * Engine the negative top-left. Example: viewport 240 and x = 50 become x = 120 and offset 0.
     */
    private static void scrollTo( int x, int y, long time )
    {
        if ( x < viewportWidth / 2 )
            x = viewportWidth / 2;
            
        if ( x > GameState.mapPixelWidth - viewportWidth / 2 )
            x = GameState.mapPixelWidth - viewportWidth / 2;
            
        if ( y < viewportHeight / 2 )
            y = viewportHeight / 2;
            
        if ( y > GameState.mapPixelHeight - viewportHeight / 2 )
            y = GameState.mapPixelHeight - viewportHeight / 2;
            
        Engine.scrollTo( 
                -x + viewportWidth / 2,
                -y + viewportHeight / 2,
                time );
    }
    
    /**
     * Centres on the middle of the tile, 8 pixels in from its corner, with rows counted from the
     * bottom.
     */
    public static void scrollCameraToTile( int tileX,int tileY,long time )
    {
        scrollTo
        (
            (tileX << 4) + 8,
            ((Engine.mapHeight - tileY - 1) << 4) + 8,
            time
        );
    }
    
    /**
     * Camera centre in map pixels, the inverse of the offset set in scrollTo.
     */
    private static int getCameraX()
    {
        return -Engine.offsetX + viewportWidth / 2;
    }
    
    private static int getCameraY()
    {
        return -Engine.offsetY + viewportHeight / 2;
    }
    
    /**
     * Places the unit at the map pixel under the cursor centre.
     */
    private static void syncUnitPosition( int unit )
    {
        Util.placeActor
        (
            GameState.units[unit].actor,
            getCameraX() + cursorX - viewportWidth / 2,
            getCameraY() + cursorY - viewportHeight / 2
        );
    }

    /**
     * Search order matters. Units come first, skipping the given actor. A downed unit, or any unit
     * when selectedAllowed is true, is returned at once. Otherwise the first standing unit is only
     * remembered. Then the first hit among GameState.actors wins, then GameState.findActorAt. The
     * remembered standing unit is returned last, so objects take priority over standing units when
     * selectedAllowed is false.
     */
    public static Actor findActorAt
    ( 
       Actor excluded,
       boolean selectedAllowed
    )
    {
        Actor result   = null;
        int rectX   = cursorX - cursorWidth / 2;
        int rectY   = cursorY - cursorHeight / 2;
        int rectWidth    = cursorWidth;
        int rectHeight   = cursorHeight;
        
        for( int a = 0; a < 30; a++ )
        {
            if ( GameState.units[a] == null
                    || GameState.units[a].actor == null )
                continue;
            Actor actorA = GameState.units[a].actor;
            if ( excluded == actorA )
                continue;
            
            if ( actorA.intersects( rectX, 
                    rectY, 
                    rectWidth, 
                    rectHeight ) != 1 )
                continue;
            if ( GameState.units[a].isDead()
                || selectedAllowed )
                return actorA;
            if
            (
                result  == null
            )
                result   = actorA;
        }
        
        int   size     = GameState.actors.length;
        for ( int a = 0; a < size; a++ )
        {
            Actor actorA  = GameState.actors[a];
            if ( actorA == null )
                        continue;
                    
            if ( actorA.intersects
                    (
                        rectX, 
                        rectY,                    
                        rectWidth, 
                        rectHeight
                    ) != 1 )
                continue;

            // Objects of types 2, 11 and 15 to 18 are skipped while their progress level is -1,
            // the same state in which getActionIcon hides them.
            switch ( actorA.getType() )
            {
                case 2:
                    if ( GameState.getProgressLevel( 0 ) == -1 )
                        continue;
                    break;
                case 11:
                    if ( GameState.getProgressLevel( 5 ) == -1 )
                        continue;
                    break;
                case 15: 
                    if ( GameState.getProgressLevel( 1 ) == -1 )                        
                        continue;
                    break;
                case 16:
                    if ( GameState.getProgressLevel( 2 ) == -1 )                        
                       continue;
                    break;
                case 17: 
                    if ( GameState.getProgressLevel( 3 ) == -1 )                        
                        continue;
                    break;

                case 18:
                    if ( GameState.getProgressLevel( 4 ) == -1 )                        
                        continue;
                    break;

            }
            

            return actorA;
        }
        
        // Last comes GameState's own lookup, before the remembered standing unit.
        Actor tileActor = GameState.findActorAt( rectX, 
                rectY, 
                rectWidth, 
                rectHeight );
        if ( tileActor != null )
            return tileActor;
        
        return result;
    }
    
    /**
     * Sets the cursor sprite's mode and look for the new action, then stores it. Entering 1 or 3
     * starts a 1000 ms hold that keeps moveCursor from scrolling; entering 2 leaves actionTimer
     * unchanged and stops the sprite running.
     */
    public static void setAction( short action )
    {
        switch(action)
        {
            case 0:
                cursorSprite.setMode(0);
                cursorSprite.showIdle();
                actionTimer = 0;
                break;
            case 1:
                cursorSprite.setMode(1);
                cursorSprite.showSelected();
                actionTimer = 1000;
                break;
            case 2:
                cursorSprite.setMode(2);
                cursorSprite.showCarried();
                cursorSprite.setRunning(false);
                break;
            case 3:
                cursorSprite.setMode(3);
                cursorSprite.showDropped();
                actionTimer = 1000;
                break;
        }
        GameScreen.action = action;
    }

    /**
     * Clamps like scrollTo and jumps without a scroll time.
     */
    private static void clampAndScroll( int x, int y )
    {
        if ( x <= viewportWidth / 2 )
            x = viewportWidth / 2;
        
        if ( x >= GameState.mapPixelWidth - viewportWidth / 2 )
            x = GameState.mapPixelWidth - viewportWidth / 2;
        
        if ( y <= viewportHeight / 2 )
            y = viewportHeight / 2;
        
        if ( y >= GameState.mapPixelHeight - viewportHeight / 2 )
            y = GameState.mapPixelHeight - viewportHeight / 2;
        
        scrollTo( x, y, 0 );
    }
    
    /**
     * Moves the cursor to x, y in view pixels, or scrolls the camera by the same amount when the
     * move pushes past the scroll margin and the camera has room. A repeat of the current position
     * does nothing.
     */
    public static void moveCursor( int x, int y )
    {
        if 
        (
            cursorX == x
            &&
            cursorY == y
        )
            return;
        
        // Scroll the camera instead of the cursor when it nears the view edge
        boolean   scrollCamera = false;
        if ( !Flags.cameraLocked )
        {
            
            if ( x != cursorX || y != cursorY )
            {
                // On a fresh start the cursor is still at 0,0, and the camera test is skipped so
                // it is only placed.
                if ( cursorX != 0 || cursorY != 0 )
                {
                    int dx   = x - cursorX;
                    int dy   = y - cursorY;
                    int targetY = y;
                    
                    // With a unit selected, an upward move tests the cursor sprite's top edge
                    // instead of the new y.
                    if ( selectedUnit != -1 )
                    {
                        if ( targetY <= cursorY )
                        {
                            targetY = cursorSprite.getBounds() [ 0x1 ];
                        }
                    }
                    
                    int   camX  = getCameraX();
                    int   camY   = getCameraY();
                    
                    int   newCamX    = camX + dx;
                    int   newCamY    = camY + dy;
                    
                    int   mdx    = 0;
                    int   mdy    = 0;
                    
                    if ( dx != 0 )
                    {
                        if ( dx > 0 )
                        {
                            if ( x > ( 0 + viewportWidth + scrollMarginX ) / 2 )
                                mdx    = 1;
                        }
                        
                        if ( dx < 0 )
                        {
                            if ( x < ( 0 + viewportWidth - scrollMarginX ) / 2 )
                                mdx    = 1;
                        }
                        
                        // newCamX is the camera centre after the move. If that centre would leave
                        // the range scrollTo clamps to, the camera stays put and the cursor moves
                        // toward the view edge instead.
                        if ( newCamX < viewportWidth / 2 )
                            mdx    = 0;
                        
                        if ( newCamX > GameState.mapPixelWidth - viewportWidth / 2 )
                            mdx    = 0;
                    }
                    
                    if ( dy != 0 )
                    {
                        if ( dy < 0 )
                        {
                            if ( targetY < ( 0 + viewportHeight - scrollMarginY ) / 2 )
                                mdy    = 1;
                        }
                        
                        if ( dy > 0 )
                        {
                            if ( targetY > ( 0 + viewportHeight + scrollMarginY ) / 2 )
                                mdy    = 1;
                        }
                        
                        if ( newCamY < viewportHeight / 2 )
                            mdy    = 0;
                        
                        if ( newCamY > GameState.mapPixelHeight - viewportHeight / 2 )
                            mdy    = 0;
                    }
                    
                    // No scroll while actionTimer is above 0, so selecting or dropping holds the
                    // camera still for that time.
                    if ( actionTimer <= 0 )
                        if ( mdx != 0 || mdy != 0 )
                            scrollCamera = true;
                }
            }
        }
        
        if ( scrollCamera )
        {
            // When scrolling, the cursor keeps its place on screen and the camera moves by the
            // same dx and dy.
            int dx = x - cursorX;
            int dy = y - cursorY;
            clampAndScroll( getCameraX() + dx,
                    getCameraY() + dy );
            return;
        }
        else
        {            
            // The old and new cursor rectangles are both invalidated so the cursor leaves no
            // trail.
            Engine.invalidate( cursorX - cursorWidth / 2,
                    cursorY - cursorHeight / 2,
                    cursorWidth,
                    cursorHeight );
            
            // With a unit selected, an upward move is refused once the sprite's top is within half
            // a cursor height of the view's top.
            if ( selectedUnit != -1 && y < cursorY )
            {
                short rect[] = cursorSprite.getBounds();
                if ( rect[ 0x1 ] < 0 + cursorHeight / 2 )
                    y  = cursorY;
            }
        
            cursorX = x;
            cursorY = y;
            
            // The cursor centre stays half its size inside the view on each side.
            if ( cursorX < 0 + cursorWidth / 2 )
                cursorX = 0 + cursorWidth / 2;
            
            if ( cursorX > viewWidth - cursorWidth / 2 )
                cursorX = viewWidth - cursorWidth / 2;
            
            if ( cursorY < 0 + cursorHeight / 2 )
                cursorY = 0 + cursorHeight / 2;
            
            if ( cursorY > viewHeight - cursorHeight / 2 )
                cursorY = viewHeight - cursorHeight / 2;
            
            Engine.invalidate( cursorX - cursorWidth / 2,
                    cursorY - cursorHeight / 2,
                    cursorWidth,
                    cursorHeight );
        }
    }

    /**
     * Draws one frame: the map cursor and carried unit, tutorial markers and arrows, the overview,
     * the top and bottom HUD bars, the scrolling item text and the fade, then the dialog. A dialog
     * in mode 4 is drawn alone, and during the alarm countdown the screen is black.
     */
    public static void render( Graphics g )
    {
        if ( Dialog.active && Dialog.getMode() == 4 )
        {
        }
        else
        {
        g.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
        
        if ( alarmTimer != -1 )
        {
            g.setColor( 0 );
            Util.fillRect( g,0,0,Util.screenWidth(),Util.screenHeight() );
            return;
        }
        else
        {        
        
        // Cleared here and set again only if drawActionMarker runs this frame, so update stops
        // blinking a marker that was not drawn.
        cursorMarkerActive   = false;
        Graphics g2  = g;
        
        if ( viewHeight < Util.screenHeight() )
        {
            g2.setColor( 20334 );
            Util.fillRect( g2,0,viewHeight,Util.screenWidth(),Util.screenHeight()-viewHeight - 30 );
        }
        
        if ( viewportWidth != Util.screenWidth() )
        {
            g2.setColor( 20334 );
            Util.fillRect( g2,0,0,0,Util.screenHeight()-30 );
            Util.fillRect( g2,viewWidth,0,Util.screenWidth()-viewWidth,Util.screenHeight()-30 );
        }

        g2 = g;
        
        showTargets   = true;
        // Cursor and markers are drawn only on the map with no dialog and no pause, and in
        // cinematics only while carrying; break markers skips the arrows but not the HUD.
        markers:
        if ( ( ( !Flags.cinematic ) || action == 2 ) &&
                Flags.currentId != 13 && ( mode == 0 && !Dialog.active ) && !paused )
        {
            
            // The carried unit is drawn at the cursor first, so the cursor sprite is drawn over
            // it.
            if ( selectedUnit != -1 && action == 2 )
                GameState.units[selectedUnit].actor.draw( g2,
                        cursorX, cursorY );
            
            int   cursorOffsetY = 0;
            // Over cell type 1 the selected unit's cursor is drawn 20 pixels lower.
            if ( action == 1 )
            {
                if ( GameState.isCellType( GameState.units[selectedUnit].actor.tileX,
                        GameState.units[selectedUnit].actor.tileY + 1,
                        1 ) )
                    cursorOffsetY = 20;
            }
            
            cursorSprite.draw( g2,
                    cursorX, cursorY + cursorOffsetY );
            
            if ( Flags.isActive() )
            {
                Actor target;
                // While carrying before flag 5, a target of type -11 or 3 gets the corner marker
                // with glyph 5 at anchor 3, and the arrows are suppressed.
                if ( action == 2 && !Flags.isSet( 5 ) )
                {
                    target = findActorAt
                            ( GameState.units[selectedUnit].actor,false );
                    if ( target != null )
                    {
                        if ( target.getType() == -11 )
                        {
                            showTargets = false;
                            drawActionMarker( g2,
                                            5,
                                            cursorX,
                                            cursorY,
                                            3 );
                        }
                        
                        if ( target.getType() == 3 )
                        {
                            showTargets = false;
                            drawActionMarker( g2,
                                            5,
                                            cursorX,
                                            cursorY,
                                            3 );
                        }
                    }
                }
                
                // A selected unit before flag 4 gets the corner marker with glyph 5 at anchor 1.
                if ( action == 1 && !Flags.isSet( 4 ) )
                {
                    drawActionMarker( g2,
                                        5,
                                        cursorX,
                                        cursorY,
                                        1 );
                }
                
                Graphics g3   = g2;

                // Arrows around the cursor point towards the tutorial target
                if ( moveMarker != null && 
                        attackMarker != null )
                {
                    moveMarker.setPaused( true );
                    attackMarker.setPaused( true );
                    if ( Flags.pointerTarget != -1 && showTargets )
                    {
                        int   x = 0;
                        int   y = 0;
                        // Target 0 is unit 0 and shows only when not carrying. Target 1 is
                        // GameState.getMenuActor and shows only while carrying. In the other case the
                        // arrows are skipped.
                        if ( Flags.pointerTarget == 0 )
                        {
                            if ( action == 2 )
                                break markers;
                            
                            x = Util.columnToX( GameState.units[0].actor.tileX ) +
                                    GameState.units[0].actor.offsetX;
                            y = Util.rowToY( GameState.units[0].actor.tileY ) - 
                                    GameState.units[0].actor.offsetY;
                        }
                        else if ( Flags.pointerTarget == 1 )
                        {
                            if ( action != 2 )
                                break markers;
                            
                            target = GameState.getMenuActor();
                            if ( target != null )
                            {
                                x = Util.columnToX( target.tileX ) +
                                        target.offsetX;
                                y = Util.rowToY( target.tileY ) - 
                                        target.offsetY;
                            }
                        }
                        
                        short bounds[] = cursorSprite.getBounds();
                        // Arrows are placed one cursor width from the cursor, vertically around
                        // the middle of the sprite's bounds.
                        int   midY    = bounds [ 0x1 ]
                           + bounds [ 0x3 ] / 2;
                        g3.setColor( 0xff );
                            
                        int leftX   = cursorX - cursorWidth;
                        int markerY = midY;
                        int rightX  = cursorX + cursorWidth;
                        int attackX = cursorX;
                                    
                        int upY     = midY - cursorWidth;
                        int downY   = midY + cursorWidth;
                        
                        // A target more than half a cursor width to the left gets the left arrow,
                        // one to the right the right arrow, and one above or below the up or down
                        // arrow; a target near both axes gets none.
                        if ( cursorX > x + cursorWidth / 2 )
                        {
                            if ( y < cursorY - cursorWidth / 2 )
                            {
                                drawMoveMarkerA( g3,leftX,markerY );
                                drawAttackMarkerA( g3,attackX,upY );
                            }
                            else if ( y > cursorY + cursorWidth / 2 )
                            {
                                drawMoveMarkerA( g3,leftX,markerY );
                                drawAttackMarkerB( g3,attackX,downY );
                            }
                            else
                                drawMoveMarkerA( g3,leftX,markerY );
                            
                        }
                        else if 
                        (
                            cursorX < x - cursorWidth / 2 
                        )
                        {
                            if ( y < cursorY - cursorWidth / 2 )
                            {
                                drawMoveMarkerB( g3,rightX,markerY );
                                drawAttackMarkerA( g3,attackX,upY );
                            }
                            else if ( y > cursorY + cursorWidth / 2 )
                            {
                                drawMoveMarkerB( g3,rightX,markerY );
                                drawAttackMarkerB( g3,attackX,downY );
                            }
                            else
                                drawMoveMarkerB( g3,rightX,markerY );
                        }
                        else
                        {
                            if ( y < cursorY - cursorWidth / 2 )
                            {
                                drawAttackMarkerA( g3,attackX,upY );
                            }
                            else if ( y > cursorY + cursorWidth / 2 )
                            {
                                drawAttackMarkerB( g3,attackX,downY );
                            }
                        }
                    }
                }
            }
        }
    
        
        // The overview draws only in mode 1; markers are paused after drawing unless tutorial
        // flags are active.
        drawRadar( g );
        if (!Flags.isActive())
        {
        updateMarkers();
        }
        
        Graphics g2a = g;
        g.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
        
        // Cinematics cover the HUD with black bars as tall as the space below the view, at top and
        // bottom.
        if ( Flags.cinematic )
        {
            g2a.setColor( 0 );
            int barHeight = Util.screenHeight() - viewHeight;
            if ( barHeight < 0 )
                barHeight = 0;
                
            Util.fillRect( g2a, 0, 0, Util.screenWidth(), barHeight );
            Util.fillRect( g2a, 0, 
                    Util.screenHeight() - barHeight, 
                    Util.screenWidth(), 
                    barHeight );
        }
        else
        {
            if ( mode != 2 )
            {
                GameCanvas.clipGame( g2a );

                GameCanvas.clipGame( g2a );
                GameCanvas.drawBar( g2a, Util.screenHeight() - 30, false );
            }

            // The top bar slides in by hudOffset and is hidden behind an open dialog except in the
            // overview.
            if ( !Dialog.active || mode == 1 )
            {
                GameCanvas.clipGame( g2a );

                GameCanvas.drawBar( g2a, hudOffset - 15, true );
            }
            if ( selectedUnit != -1 )
            {                    
                // The status icon is the unit's own unless the hover test set an override.
                int   stat  = -1;
                if ( statusOverride == -1 )
                {
                    stat = GameState.units[selectedUnit].statusIcon();
                }
                else
                    stat = statusOverride;
                
                if ( mode != 2 )
                {
                    g2a.drawImage 
                    (
                        GameCanvas.icons[5 + stat],
                            GameCanvas.iconInset, statusY,
                            3
                    );
                    Engine.drawTextLine( g2a, stat, 24, statusY, 6 );
                    g2a.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
                    // Each skill icon shows as 12 when the unit can use that skill for this status
                    // and the blink is in its on phase, else as 11.
                    int   skillIcon = 11;

                    if ( GameState.units[selectedUnit].canUseFirst( stat )
                            && blinkOn )
                    {
                        skillIcon = 12;
                    }

                    g2a.drawImage( GameCanvas.icons[skillIcon], 
                                    skillIcon1X, 
                                    statusY, 
                                    6 );

                    skillIcon = 11;
                    if ( GameState.units[selectedUnit].canUseSecond( stat )
                            && blinkOn )
                    {
                        skillIcon = 12;
                    }

                    g2a.drawImage( GameCanvas.icons[skillIcon], 
                                    skillIcon2X, 
                                    statusY, 
                                    6 );

                    skillIcon = 11;
                    if ( GameState.units[selectedUnit].canUseThird( stat )
                            && blinkOn )
                    {
                        skillIcon = 12;
                    }

                    g2a.drawImage( GameCanvas.icons[skillIcon], 
                                    skillIcon3X, 
                                    statusY, 
                                    6 );
                }
                
                if ( !Dialog.active )
                {
                    g2a.setColor( 20334 );
                    
                    // Side 0 shows icon 3 and any other side icon 4.
                    int sideIcon = 3;
                    if ( GameState.units[selectedUnit].getSide() != 0 )
                        sideIcon = 4;
                
                    g2a.drawImage( GameCanvas.icons[sideIcon],
                            GameCanvas.iconInset,
                            hudOffset - barYOffset,
                            3 );
                
                    // Lifespan is shown in units of 20, padded to two digits. Lifespan 185 gives 9,
                    // drawn as "09".
                    int lifeUnits  = GameState.units[selectedUnit].lifespan / 20;
                    
                    String str = "";
                    if ( lifeUnits < 10 )
                        str = "0";
                    str += lifeUnits;
                    Engine.drawString( g2a,str,hudLeftX,
                            hudOffset - barYOffset,
                            6 ); 
                    g2a.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
                    
                    g2a.drawImage( GameCanvas.icons[19],
                            hudIconX,
                            hudOffset - barYOffset,
                            6 );
                    
                    // The name is centred in the label area; it is skipped when initialize gave
                    // that area to the health bar.
                    if ( labelX != -1 )
                    {
                        String name  = GameState.units[selectedUnit].getName();
                        
                        int   width  = Engine.measure( Engine.encode( name ) );
                        Engine.drawString( g2a,name,labelX + ( labelWidth - width ) / 2,
                            hudOffset - barYOffset,
                            6 ); 
                        
                        g2a.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
                    }
                    
                    // Five hearts of 20 health each: an empty heart is drawn first, then a half or
                    // full heart over it. Example: health 50 gives full hearts 0 and 1, a half
                    // heart 2, and empty hearts 3 and 4.
                    byte health   = GameState.units[selectedUnit].getHealth();
                    
                    for( int i = 0; i < 5; i++ )
                    {
                        drawBarIcon
                        ( 
                                g2a,
                                true,barStartX + i * barStep,2 );

                        if ( health > i * 20 )
                            drawBarIcon
                            ( g2a,
                                    ( health > ( i * 20 ) + 10 ),
                                    barStartX + i * barStep,1 );
                    }
                }
            }
            else
            {
                // Without a selection the bottom row shows the status and level panels at the
                // positions from initialize.
                g2a.drawImage( GameCanvas.icons[0],
                        leftPanelX,
                        statusY,
                        6 );
                Engine.drawString( g2a,GameState.statusText,
                        leftPanelX + GameCanvas.icons[0].getWidth(),
                        statusY,
                        6 ); 
                g2a.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
                
                
                g2a.drawImage( GameCanvas.icons[9],
                        rightPanelX,
                        statusY,
                        6 );
                Engine.drawString( g2a,GameState.levelText,
                        rightPanelX + GameCanvas.icons[9].getWidth(),
                        statusY,
                        6 ); 

            }
            
            g2a.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
            // The bottom strip spans the screen minus 24 pixels at each end, with vertical lines
            // at both ends.
            int   width  = Util.screenWidth() - 48;
            
            g2a.setColor( 197692 );
            Util.fillRect(g2a,24,Util.screenHeight()-15 + 1,width,14);
            g2a.setColor( 4753067 );
            g2a.drawLine
            ( 
                    24,Util.screenHeight()-15 + 1,
                    24,Util.screenHeight()
            );
            g2a.drawLine(Util.screenWidth()-24-1,Util.screenHeight()-15 + 1,
                    Util.screenWidth() - 24 - 1,Util.screenHeight());
            
            GameCanvas.drawBar( g2a,Util.screenHeight() - 15,false );

            // With a unit selected, the item text scrolls along the bottom bar; otherwise it goes
            // on the top bar, scrolling when wider than the screen minus 4 and centred otherwise.
            if ( selectedItem != -1 )
            {
                if ( selectedUnit != -1 )
                    Engine.drawTextLine( g2a, 
                            selectedItem, menuX - textScroll, bottomY, 6 );
                else if ( !Dialog.active )
                {
                    if ( itemTextWidth > Util.screenWidth() - 4 )
                        Engine.drawTextLine( g2a, 
                            selectedItem, 
                            menuX - textScroll, 
                            hudOffset - 15, 
                            20 );
                    
                    else
                        Engine.drawTextLine( g2a, selectedItem, Util.screenWidth() / 2, 
                                hudOffset - 15, 
                                17 );
                }
                g2a.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );
            }
                
        }
        
        
        

        
        // The fade is drawn over the HUD, and while it runs the dialog is not drawn.
        if ( zoomTransition )
        {
            drawFade( g );
        }
        
        
        
        }
        }
        if ( Dialog.active  && !zoomTransition )
            Dialog.draw(g);

    }
    
    /**
     * Frees the cursor sprite and drops all markers; initialize must run again before the next
     * update or render.
     */
    public static void release()
    {
        if ( cursorSprite != null )
            cursorSprite.release();
        cursorSprite = null;
        moveMarker = attackMarker = cursorMarker = null;
        selectedUnit = -1;
    }
    
    /**
     * When full is false the clip covers only the left half of the icon, which gives a half heart.
     * The image is drawn centred on x and on the HUD row (anchor 3 is HCENTER|VCENTER).
     */
    private static void drawBarIcon( Graphics g,boolean full,int x,int iconId )
    {
        g.setClip( x - GameCanvas.icons[iconId].getWidth() / 2,
                     hudOffset - barYOffset - 
                     GameCanvas.icons[iconId].getHeight() / 2,
                     GameCanvas.icons[iconId].getWidth() / (full ? 1 : 2),
                     GameCanvas.icons[iconId].getHeight() );
            
        g.drawImage( GameCanvas.icons[iconId],
                x,
                hudOffset - barYOffset,
                3 );
    }
    
    /**
     * Marks the sprite's current bounds for repaint.
     */
    public static void clipToSprite( Sprite sprite )
    {
        short rect[] = sprite.getBounds();
        Engine.invalidate( rect[0],rect[1],rect[2],rect[3] );
    }
    
    /**
     * Overview for mode 1: a fixed outline and boxes at percentages of the panel, extra boxes for
     * abilities, grid and progress, then a dot for each living unit scaled from map pixels, with
     * the selected dot in red and pulsing.
     */
    private static void drawRadar( Graphics g )
    {
        if ( mode != 1 )
            return;

        int   radarWidth    = Util.screenWidth();
        // The panel runs from y = 14 to the top of the bottom bars.
        int   radarHeight   = Util.screenHeight() - 30 - 15 + 2;

        int   centerX    = Util.screenWidth() / 2;
        int   centerY   = Util.screenHeight() - 30 - radarHeight / 2;
        
        GameCanvas.drawPanel( g,0,14,radarWidth,radarHeight );

        g.setColor( 0xffffff );

        int   left   = centerX - radarWidth / 2;
        int   top   = centerY - radarHeight / 2;

        g.drawLine( 1,top + radarHeight * 90 / 100,
                    left + radarWidth * 63 / 100,
                    top + radarHeight * 96 / 100 );
        g.drawLine( left + radarWidth * 63 / 100,
                    top + radarHeight * 96 / 100,
                    left + radarWidth * 92 / 100,
                    top + radarHeight * 77 / 100 );
        g.drawLine( left + radarWidth * 92 / 100,
                    top + radarHeight * 77 / 100,
                    left + radarWidth * 78 / 100,
                    top + radarHeight * 61 / 100 );
        g.drawLine( left + radarWidth * 78 / 100,
                    top + radarHeight * 61 / 100,
                    left + radarWidth * 90 / 100,
                    top + radarHeight * 54 / 100 );
        g.drawLine( left + radarWidth * 90 / 100,
                    top + radarHeight * 54 / 100,
                    left + radarWidth * 97 / 100,
                    top + radarHeight * 65 / 100 );
        g.drawLine( left + radarWidth * 97 / 100,
                    top + radarHeight * 65 / 100,
                    left + radarWidth,
                    top + radarHeight * 60 / 100 );

        g.drawLine( left + radarWidth * 90 / 100,
                    top + radarHeight * 83 / 100,
                    left + radarWidth * 95 / 100,
                    top + radarHeight * 85 / 100 );
        g.drawLine( left + radarWidth * 95 / 100,
                    top + radarHeight * 85 / 100,
                    left + radarWidth * 94 / 100,
                    top + radarHeight * 90 / 100 );
        g.drawLine( left + radarWidth * 94 / 100,
                    top + radarHeight * 90 / 100,
                    left + radarWidth * 87 / 100,
                    top + radarHeight * 90 / 100 );
        g.drawLine( left + radarWidth * 87 / 100,
                    top + radarHeight * 90 / 100,
                    left + radarWidth * 90 / 100,
                    top + radarHeight * 83 / 100 );

        g.drawRect( left + radarWidth * 45 / 100 - markerWidth / 2,
                    top + radarHeight * 8 / 100 - markerHeight / 2,
                    markerWidth,
                    markerHeight );
        g.drawRect( left + radarWidth * 50 / 100 - markerWidth / 2,
                    top + radarHeight * 51 / 100 - markerHeight / 2,
                    markerWidth,
                    markerHeight );
        g.drawRect( left + radarWidth * 8 / 100 - markerWidth / 2,
                    top + radarHeight * 63 / 100 - markerHeight / 2,
                    markerWidth,
                    markerHeight );
        g.drawLine( left + radarWidth * 37 / 100 - markerWidth / 2,
                    radarHeight * 54 / 100 + markerHeight / 2,
                    left + radarWidth * 37 / 100 + markerWidth / 2,
                    radarHeight * 54 / 100 + markerHeight / 2 );
        g.drawLine( left + radarWidth * 37 / 100 - markerWidth / 2,
                    radarHeight * 54 / 100 + markerHeight,
                    left + radarWidth * 37 / 100 + markerWidth / 2,
                    radarHeight * 54 / 100 + markerHeight );

        // An extra box shows with ability 13 and flag 11.
        if ( GameState.hasAbility( 13 ) )
            if ( GameState.isFlagSet( 11 ) )
                g.drawRect( 
                        left + radarWidth * 85 / 100 - markerWidth / 2,
                        top + radarHeight * 11 / 100 - markerHeight / 2,
                        markerWidth, markerHeight );

        // A green cross shows while grid cell 44,5 holds 3.
        if ( GameState.grid[44][5] == 3 )
        {
            g.setColor( 0x00ff00 );

            g.drawLine( left + radarWidth * 91 / 100,
                        top + radarHeight * 86 / 100,
                        left + radarWidth * 93 / 100,
                        top + radarHeight * 88 / 100 );
            g.drawLine( left + radarWidth * 94 / 100,
                        top + radarHeight * 86 / 100,
                        left + radarWidth * 90 / 100,
                        top + radarHeight * 89 / 100 );

            g.setColor( 0xffffff );
        }

        // Each progress level that has reached 1000 adds a half-size box at its own spot.
        if ( GameState.getProgressLevel( 0 ) == 1000 )
            g.drawRect( left + radarWidth * 20 / 100 - markerWidth / 4,
                        top + radarHeight * 41 / 100 - markerHeight / 4,
                        markerWidth / 2, markerHeight / 2 );
        if ( GameState.getProgressLevel( 1 ) == 1000 )
            g.drawRect( left + radarWidth * 21 / 100 - markerWidth / 4,
                        top + radarHeight * 73 / 100 - markerHeight / 4,
                        markerWidth / 2, markerHeight / 2 );
        if ( GameState.getProgressLevel( 2 ) == 1000 )
            g.drawRect( left + radarWidth * 68 / 100 - markerWidth / 4,
                        top + radarHeight * 49 / 100 - markerHeight / 4,
                        markerWidth / 2, markerHeight / 2 );
        if ( GameState.getProgressLevel( 3 ) == 1000 )
            g.drawRect( left + radarWidth * 79 / 100 - markerWidth / 4,
                        top + radarHeight * 33 / 100 - markerHeight / 4,
                        markerWidth / 2, markerHeight / 2 );
        if ( GameState.getProgressLevel( 4 ) == 1000 )
            g.drawRect( left + radarWidth * 82 / 100 - markerWidth / 4,
                        top + radarHeight * 21 / 100 - markerHeight / 4,
                        markerWidth / 2, markerHeight / 2 );
        if ( GameState.getProgressLevel( 5 ) == 1000 )
            g.drawRect( left + radarWidth * 47 / 100 - markerWidth / 4,
                        top + radarHeight * 37 / 100 - markerHeight / 4,
                        markerWidth / 2, markerHeight / 2 );

        // Units as dots, the selected one pulsing
        for ( int j = 0; j < 30; j++ )
        {
            if ( GameState.units[j] == null || !GameState.units[j].exists()
                    || GameState.units[j].isDead() )
                continue;

            if ( j == selectedUnit )
            {
                g.setColor( 0xff0000 );
            }
            else
                g.setColor( 0xffff33 );

            int targetX  = 0;
            int targetY  = 0;

            // A carried unit is shown at the map point under the cursor, since its actor is parked
            // off the map.
            if ( j == selectedUnit &&
                    action == 2 )
            {
                g.setColor( 0xff0000 );
                targetX = getCameraX() + cursorX -
                        viewportWidth / 2;
                targetY = getCameraY() + cursorY -
                        viewportHeight / 2;

            }
            else
            {
                // Other units use their tile and offset in map pixels, with rows counted from the
                // bottom as in scrollCameraTo.
                targetX = ( GameState.units[j].actor.tileX << 4 )
                        + GameState.units[j].actor.offsetX;
                targetY = ( ( ( Engine.mapHeight - GameState.units[j].actor.tileY - 1 ) << 4 ) )
                         - GameState.units[j].actor.offsetY;
            }

            // Map pixels scale to the panel. Example: a 640-pixel map on a 240-pixel panel puts x
            // = 320 at 120. The selected dot grows by animSize and stays centred.
            if ( j == selectedUnit )
                Util.fillRect(
                        g,
                        centerX - radarWidth / 2 +
                        targetX * radarWidth / GameState.mapPixelWidth
                        - animSize / 2,
                        centerY - radarHeight / 2 +
                        targetY * radarHeight / GameState.mapPixelHeight
                        - animSize / 2,
                        gridUnit + animSize,
                        gridUnit + animSize );
            else
                Util.fillRect(
                        g,
                        centerX - radarWidth / 2 +
                        targetX * radarWidth / GameState.mapPixelWidth,
                        centerY - radarHeight / 2 +
                        targetY * radarHeight / GameState.mapPixelHeight,
                        gridUnit,
                        gridUnit );
        }
    }
    
    /**
     * Starts a fade that grows a disc to zoomMax and shrinks it again; update does little else
     * until it ends.
     */
    public static void startFade()
    {
        zoomRadius = 0;
        zoomTimer = 0;
        zoomIn = true;
        zoomTransition = true;
        zoomSoundPlayed = false;
        
        // Radius large enough to cover the whole screen
        zoomMax = Util.screenWidth() / 2 * Util.screenWidth() / 2
                + Util.screenHeight() / 2 * Util.screenHeight() / 2;
        zoomMax  = Util.sqrt( zoomMax );
        zoomMax += zoomMax / 2;
    }
    
    /**
     * Runs two 800 ms phases: the radius grows to zoomMax, then shrinks back, after which
     * zoomTransition ends and zoomTimer returns to -1. Example: zoomMax 300 at 400 ms gives 150 in
     * either phase.
     */
    public static void updateFade( long elapsed )
    {
        if ( zoomTimer >= 800 )
        {
            if ( !zoomIn )
            {
                zoomTransition = false;
                zoomTimer = -1;
                zoomSoundPlayed = false;
                return;
            }
            
            zoomTimer = 0;
            zoomIn = false;
            
            if( !zoomSoundPlayed )
            {
                zoomSoundPlayed = true;
            }
        }
        
        zoomTimer += elapsed;
        // The long product is cast to int before dividing by 800, so it relies on zoomTimer times
        // zoomMax fitting an int.
        zoomRadius = (int) ( zoomTimer * zoomMax ) / 800;
        
        if ( !zoomIn )
            zoomRadius = zoomMax - zoomRadius;

        // Full repaints are requested only in the shrinking phase.
        if(zoomSoundPlayed)
        {
            Engine.repaintAll();
        }
    }
    
    public static boolean isFading()
    {
        return zoomTransition;
    }
    
    /**
     * Draws a filled disc of zoomRadius at the screen centre, then three smaller discs of 80%, 60%
     * and 48% of that radius with centres moved by 8%, 4% and 3%.
     */
    public static void drawFade( Graphics g )
    {
        g.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );

        g.setColor( 18017 );
        g.fillArc( Util.screenWidth() / 2 - zoomRadius,
                Util.screenHeight() / 2 - zoomRadius,
                zoomRadius << 1,
                zoomRadius << 1, 0, 360 );


        for ( int c = 0x2; c < 0x5; c++ )
        {
            int circleX = 0;
            int circleY = 0;
            int fillBias = 0;
            switch(c)
            {
                case 2:
                circleX = Util.screenWidth() / 2 - zoomRadius * 8 / 100;
                        circleY = Util.screenHeight() / 2 - zoomRadius * 8 / 100;
                        fillBias  = zoomRadius * 80 / 100;
                        g.setColor( 13898 );
                        break;

                case 3:
                g.setColor( 21106 );
                        circleX = Util.screenWidth() / 2 + zoomRadius * 4 / 100;
                        circleY   = Util.screenHeight() / 2 + zoomRadius * 4 / 100;
                        fillBias = zoomRadius * 60 / 100;
                        break;
                default:
                circleX = Util.screenWidth() / 2 - zoomRadius * 3 / 100;
                        circleY = Util.screenHeight() / 2 - zoomRadius * 3 / 100;
                        fillBias = zoomRadius * 48 / 100;
                        g.setColor( 13898 );
                        break;

            }
            g.fillArc
            ( 
                circleX - fillBias,
                circleY - fillBias,
                fillBias << 1,
                fillBias << 1,
                0, 360 );
        }
    }

    /**
     * Draws cursorMarker at a corner of the selected unit: anchor 0 top-left, 1 top-right, 2
     * bottom-left, 3 bottom-right, with the right corners half a marker width past the unit. Only
     * these four anchors replace x and y. It also flags the marker as drawn so update blinks its
     * glyph.
     */
    private static void drawActionMarker
    ( 
            Graphics g,
            int type,
            int x,
            int y,
            int anchor 
    )
    {
        switch(anchor)
        {
          case 0 : 
          x = GameState.units[selectedUnit].actor.screenX;
          y = GameState.units[selectedUnit].actor.screenY;
            break;
          case 1 : 
            x = GameState.units[selectedUnit].actor.screenX +
                GameState.units[selectedUnit].actor.width +
                        cursorMarker.sprite.getBounds()[2] / 2;
            y = GameState.units[selectedUnit].actor.screenY;
          break;
          case 2 : 
          x= GameState.units[selectedUnit].actor.screenX;
          y = GameState.units[selectedUnit].actor.screenY +
                GameState.units[selectedUnit].actor.height ;
                break;
          case 3 : 
            x= GameState.units[selectedUnit].actor.screenX +
                GameState.units[selectedUnit].actor.width +
                        cursorMarker.sprite.getBounds()[2] / 2;

            y = GameState.units[selectedUnit].actor.screenY +
                GameState.units[selectedUnit].actor.height ;
        }
        
        
        
        cursorMarker.setPaused(false);
        cursorMarker.draw( g, x,y );
        
        if ( cursorMarkerVisible )
            drawHudText( g,type,x,y );
        cursorMarkerActive = true;
    }
    /**
     * The arrow animation restarts only when another animation is playing, so a running loop
     * continues. Overlays are cleared before each restart.
     */
    private static void drawMoveMarkerA( Graphics g,int x,int y )
    {
        if ( !moveMarker.sprite.isPlaying(2050) )
        {
            moveMarker.clearOverlays(null,null);
            moveMarker.addOverlay(2050,-1);
        }
        
        moveMarker.setPaused(false);
        moveMarker.draw( g,x,y ); 
        if ( moveMarkerVisible )
            drawHudText( g,4,x,y );
    }
    
    /**
     * Same restart rule as drawMoveMarkerA, with animation 2052 and glyph 6 for the right arrow.
     */
    private static void drawMoveMarkerB( Graphics g,int x,int y )
    {
        if ( !moveMarker.sprite.isPlaying(2052) )
        {
            moveMarker.clearOverlays(null,null);
            moveMarker.addOverlay(2052,-1);
        }
        
        moveMarker.setPaused(false);
        moveMarker.draw( g,x,y ); 
        if ( moveMarkerVisible )
            drawHudText( g,6,x,y );
    }
    
    /**
     * Up arrow with animation 2049 and glyph 2; it blinks with the move arrows' timer.
     */
    private static void drawAttackMarkerA
    ( 
            Graphics g,
            int x, 
            int y )
    {
        if ( !attackMarker.sprite.isPlaying(2049) )
        {
            attackMarker.clearOverlays(null,null);
            attackMarker.addOverlay(2049,-1);
        }
        attackMarker.setPaused
            (false);
        attackMarker.draw( g,x,y );        
        if ( moveMarkerVisible )
            drawHudText( g,2,x,y );
    }
    
    /**
     * Down arrow with animation 2051 and glyph 8, on the same blink as the other arrows.
     */
    private static void drawAttackMarkerB
    ( 
            Graphics g,
            int x, 
            int y 
    )
    {
        if ( !attackMarker.sprite.isPlaying(2051) )
        {
            attackMarker.clearOverlays(null,null);
            attackMarker.addOverlay(2051,-1);
        }
        
        attackMarker.setPaused
            (false);
        attackMarker.draw( g,x,y );        
        if ( moveMarkerVisible )
            drawHudText( g,8,x,y );
    }
    
    /**
     * Pauses all markers after drawing; one null check covers both arrows because they are created
     * and cleared together.
     */
    public static void updateMarkers()
    {
        if ( moveMarker != null )
        {
            moveMarker.setPaused(true);
            attackMarker.setPaused(true);
        }
        
        cursorMarker.setPaused(true);
    }
    
    /**
     * With the arrows cleared, update and render skip them until initialize creates them again.
     */
    public static void clearMarkers()
    {
        moveMarker = attackMarker = null;
    }
    
    /**
     * Draws one glyph centred on x, y, then resets the clip to the full screen for the next
     * drawing.
     */
    private static void drawHudText( Graphics g,int digit,int x,int y )
    {
        Engine.drawGlyph
        (
            g,
            digit,
            x,
            y,
            3
        );

        g.setClip( 0,0,Util.screenWidth(),Util.screenHeight() );

    }

    /**
     * Pausing restarts the skill blink visible with a 300 ms on phase.
     */
    public static void pause()
    {
        paused = true;
        blinkTimer = 300;
        blinkOn = true;
        
    }
    
    /**
     * Blink is 300 ms on and 100 ms off; a long frame passes only one edge per call.
     */
    public static void updateBlink( long elapsed )
    {
        blinkTimer -= elapsed;
        
        if ( blinkTimer <= 0 )
            if ( blinkOn )
            {
               blinkOn = false;
               blinkTimer = 100;
            }
            else
            {
                blinkOn = true;
                blinkTimer = 300;
            }
    }
    
    /**
     * Resuming leaves the blink on, so skill icons show steady.
     */
    public static void resume()
    {
        paused = false;
        blinkOn = true;
        
    }
    
    /**
     * Starts a 3000 ms countdown during which render paints black and update only dispatches keys;
     * key type 5 ends it early by opening the overview.
     */
    public static void startAlarm()
    {
        alarmActive = true;
        alarmBlinkTimer = 300;
        alarmBlink = true;
        alarmTimer = 3000;
    }
    
    /**
     * Ends the alarm at once and repaints so the black fill is replaced.
     */
    private static void stopAlarm()
    {
        alarmActive = false;
        alarmBlink = true;
        alarmTimer = -1;
        
        Engine.repaintAll();
    }
}
