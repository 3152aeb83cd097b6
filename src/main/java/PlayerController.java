/*
 * Runs the player character as a per-tick state machine keyed on subAction, where each numbered
 * state picks its animations by setting nextAction. updateLogic is the tick entry: it counts down
 * timers, buffers a queued attack press and calls updateState to dispatch to the current state's
 * handler. It then applies any new animation and resolves collision, carried-actor contact and
 * movement according to the moveFlags bits, before aiming the camera through applyCamera. Handlers
 * change state through enterState, which resets the timer and move flags and picks each state's
 * first animation; grabs and finishers pass through tryAction and findTarget into state 17, with a
 * shared prompt actor placed above the actor the input concerns. Player data lives in static
 * fields, and the references to nearby actors, contacts, hooks and climbables are nulled at the
 * end of every updateLogic, so handlers only see what was recorded after that point; kind 19 hands
 * logic and rendering to the base class.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Actor subclass whose per-tick behaviour is split between updateLogic (tick driver), updateState
 * (per-state input handling) and enterState (per-state setup), all sharing the static fields
 * below.
 */
public final class PlayerController extends Actor {

    // Reach boxes (left, top, right, bottom) for each kind of target
    static final short[] reachBoxes = {-64, -1, 64, 0, -136, -1, 136, 0, -48, -128, 48, -32, -16, -96, 16, 0, -56, -80, 56, 0, -80, 8, 80, 80};
    // Boxes that count as too close for the first two kinds of target
    static final short[] closeBoxes = {-24, -1, 24, 1, -32, -1, 32, 1};

    /**
     * Set to 60 together with health in resetState.
     */
    static int maxHealth;
    /**
     * Per-tick movement bits, reset to 8 by every enterState: 1 and 2 make updateLogic treat
     * blockedLeft or blockedRight as a stop, 4 runs the edge checks (kill, fall or slope climb), 8
     * enables carried-actor contact, and 0x10 moves by velocity without moveWithCollision.
     */
    static int moveFlags;
    /**
     * Set only by entering state 1 as the primary character and by the backward-grab branch of
     * onIdleInput; while true, state 0 redirects to state 1, state 3 plays action 58, and
     * enterStateAfterTransition inserts state 13 before the requested state.
     */
    static boolean facingRight;
    /**
     * attrSlot of the hook last grabbed in state 25; findClosestTarget skips it while wasJumping
     * and resets it to -1 when grounded, so the same hook cannot be chosen again mid-air.
     */
    static int excludedTargetId;
    /**
     * Actor the player is dashing, swinging or tethered toward; tryAttackNearby and beginDash read
     * its position, so it must be non-null in states 23 and 24.
     */
    static Actor swingTarget;
    /**
     * Fixed-point chase point used by beginDash and tryAttackNearby: -1 after tryAttackTarget
     * means not yet seeded, positive values are the moving point, and 0 means the chase reached
     * its anchor.
     */
    static int chaseX;
    static int chaseY;
    /**
     * This and the references down to partner (apart from grabTarget, promptActor, swingTarget and
     * hookFixedFacing) are nulled at the end of each updateLogic, so they only hold values
     * recorded since the previous tick ended.
     */
    static Actor leftActor;
    static Actor rightActor;
    static Actor lastHitActor;
    static Actor grabTarget;
    static Actor promptActor;
    static Actor hookActor;
    /**
     * Chooses the character variant: setSecondary keeps it in step with kind (8 or 0), render
     * picks palette 1 or 0 from it, and many states pick different animations or moves by it.
     */
    static boolean isSecondary;
    /**
     * Only read by updateLogic: a press of key mask 1024 while it is positive clears it and calls
     * GameScreen.setCutscene(true).
     */
    static int pauseRequest;
    static int collectedCount;
    /**
     * Packed camera setting used when cameraOverride gives no byte of its own; enterState resets
     * it to 1549 and some states replace it.
     */
    static int cameraDefaults;
    /**
     * Airborne marker: cleared by every enterState and set again by airborne states, it widens
     * findClosestTarget's search and makes state 23 use pickAnimIndex instead of dashAway.
     */
    static boolean wasJumping;
    /**
     * Ticks of hit immunity, decremented once per updateLogic; receiveHit refuses other attackers
     * while it is above zero (guarding excepted) and sets it to 15 after any damage.
     */
    static int invulnTimer;
    /**
     * Count of attack presses during the mash prompts of state 36 and actions 82 and 91; each of
     * them needs at least 3 for the strong outcome.
     */
    static int mashCount;
    /**
     * subAction held just before the last enterState; checkRetreatOrAttack compares it so a
     * climbable, ladder or bar just left is not grabbed again within a few ticks.
     */
    static int previousState;
    /**
     * One-shot camera setting: applyCamera merges it with cameraDefaults and sets it back to 0, so
     * writers must set it again each tick; the top bit also enables the below-camera kill in
     * updateLogic.
     */
    static int cameraOverride;
    /**
     * Buffered follow-up window: queueAttack sets 6, updateLogic counts down and, on an attack
     * press while positive, sets -1 and adds flag 0x40800000 which states 4, 6 and 15 read to
     * chain the attack stored in attr 8200.
     */
    static int attackQueueTimer;
    /**
     * True when the current hook (attr 16395 == 1) dictates the swing direction, so case 53 of
     * onDashInput starts the launch by itself at timer 1 instead of waiting for input.
     */
    static boolean hookFixedFacing;
    static Actor effectActor;
    static Actor leftContact;
    static Actor rightContact;
    /**
     * Climbable object recorded this tick; its action picks the grab in checkRetreatOrAttack: 0 is
     * a bar (state 33), 1 a rope (state 10) and 2 a fixed point (state 27).
     */
    static Actor climbable;
    /**
     * The other player character, if recorded this tick; updateLogic's contact step and tryAction
     * give it special treatment.
     */
    static Actor partner;

    /**
     * Restores health to 60 and clears targets and camera override, creates the prompt actor, then
     * lets the base class reset; kind 19 stops after that, while other kinds set their variant,
     * stand on the ground and start in state 0.
     */
    final void resetState() {
        health = 60;
        maxHealth = 60;
        excludedTargetId = -1;
        attackQueueTimer = -1;
        promptActor = spawnOffset(9, 6, false, 0, 0);
        swingTarget = null;
        hookActor = null;
        climbable = null;
        leftContact = null;
        rightContact = null;
        cameraOverride = 0;
        // The base reset runs after the statics and prompt actor are set up and before the kind
        // test, so kind 19 still gets them.
        super.resetState();
        if(kind == 19)
            return;
        // setSecondary rewrites kind to 8 or 0, so any starting kind other than 8 and 19 becomes
        // 0.
        setSecondary(kind == 8);
        placeOnGround();
        facingRight = false;
        // enterState(0) only chooses nextAction; setState applies it at once because no
        // updateLogic has yet run, and applyCamera aims the camera before the first frame.
        enterState(0);
        setState(nextAction);
        applyCamera();
    }

    /**
     * Advances the state timer and handles input for the current subAction; cases either call a
     * handler or inspect action and flags themselves, setting nextAction (applied by updateLogic
     * afterwards) or calling enterState, and nothing runs after the switch, so break and return
     * act alike.
     */
    final void updateState() {
        timer++;
        switch(subAction) {
        case 0:
            onIdleInput();
            return;

        case 1:
            onWalkInput();
            return;

        case 2:
            onJumpInput();
            return;

        case 3:
            onFallInput();
            return;

        case 4:
            // Actions 13 and 14 are what enterState(4) chooses from facingRight; flag 0x40800000
            // comes from an attack pressed during the queueAttack window, and state 8 then plays
            // the queued action from attr 8200.
            if(action == 13 || action == 14) {
                if(hasFlags(0x40800000)) {
                    enterState(8);
                    return;
                }
                // Bit 4 switches on updateLogic's edge checks for this tick only, since the next
                // enterState resets moveFlags.
                moveFlags |= 4;
                // Mask 97 is 1 | 32 | 64; the state is left for 0 only while collision reports no
                // blockedBelow.
                if(GameScreen.isPressed(97)) {
                    GameScreen.resolveCollision(0);
                    if(!blockedBelow)
                        enterState(0);
                    return;
                }
                // Mask 2 or the forward key (8 when the mirror flag 0x80000001 is clear, else 4)
                // switches to action 20 with bits 1 and 4 set.
                if(GameScreen.isPressed(2 | dirKeyMask(true))) {
                    nextAction = 20;
                    moveFlags |= 5;
                    return;
                }
                if(GameScreen.isPressed(dirKeyMask(false))) {
                    bounceOff();
                    return;
                }
                // An attack press leaves for the strike state 15, again only without blockedBelow.
                if(GameScreen.isPressed(16384)) {
                    GameScreen.resolveCollision(0);
                    if(!blockedBelow)
                        enterState(15);
                    return;
                }
            } else
            if(action == 20) {
                moveFlags |= 5;
                if(hasFlags(0x48000000)) {
                    // When action 20 ends beside a partner, the player turns to it and strikes,
                    // and the partner's attackHeld is cleared so it is not left set for the
                    // partner.
                    if(partner != null) {
                        turnToward(partner);
                        enterState(15);
                        partner.attackHeld = false;
                        return;
                    }
                    // Without a partner the state falls back to action 13 or 14 as enterState(4)
                    // would pick.
                    nextAction = facingRight ? 14 : 13;
                    return;
                }
            }
            break;

        case 5:
            // State 5 is the airborne state; checkRetreatOrAttack handles grabs, ladders, ledges
            // and landings first and returns true once it changed state.
            if(checkRetreatOrAttack())
                return;
            if(action == 16) {
                // During action 16 the secondary character may start a dash toward the nearest
                // kind-25 target with an attack press.
                if(isSecondary && GameScreen.isPressed(16384) && tryAttackTarget(null))
                    return;
                break;
            }
            // Action 83 is set after a failed mash in action 82; when it ends, both flags are
            // dropped and the fall animation 15 plays.
            if(action == 83 && hasFlags(0x48000000)) {
                removeFlags(0x42000000);
                nextAction = 15;
                return;
            }
            break;

        case 6:
            onFinishInput();
            return;

        case 7:
            // Action 18 moves under collision checks; if blocked to the left or below, the move
            // for this tick is undone and action 19 takes over with flag 0x40008000, which
            // tryPickup reads later.
            if(action == 18) {
                int oldX = posX;
                int oldY = posY;
                GameScreen.resolveCollision(0);
                if(blockedLeft || blockedBelow) {
                    posX = oldX;
                    posY = oldY;
                    nextAction = 19;
                    addFlags(0x40008000);
                    return;
                }
                // A negative argument makes tryHit pick a random damage from
                // GameScreen.randomRange(2, 9).
                tryHit(-1);
                Actor carried;
                // Probes 16 pixels to the facing side (flag 0x80000001 picks -16) and moves any
                // carried actor to its contact position.
                if((carried = findCarriable(hasFlags(0x80000001) ? -16 : 16)) != null)
                    carried.posX = carried.contactX(this);
                if(hasFlags(0x48000000)) {
                    enterState(0);
                    // enterState(0) has already set nextAction, so the effect spawned here uses
                    // the new state's animation.
                    spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                }
                return;
            }
            // When action 19 ends, state 6 follows, where onFinishInput calls tryPickup.
            if(action == 19 && hasFlags(0x48000000)) {
                enterState(6);
                return;
            }
            break;

        case 8:
            onStunInput();
            return;

        case 9:
            // State 9 ends by turning around, shifting by half the difference of attrs 8214 and
            // 8215, and starting a jump from state 3.
            if(hasFlags(0x48000000)) {
                bounceOff();
                int l = (getAttr((short)8214) - getAttr((short)8215)) / 2;
                // Unary minus binds before the shift, so this adds (-l) << 8; with attr 8214 at 20
                // and 8215 at 4, l is 8 and posX drops by 2048 (8 pixels).
                posX += -l << 8;
                addFlags(0x40000400);
                addFlags(0x40001000);
                // With 0x40001000 set, state 3's entry marks wasJumping, adds 0x41000000 and
                // returns without picking an animation; the next line drops 0x41000000 again.
                enterState(3);
                removeFlags(0x41000000);
                // Flag 0x40000100 picks action 11 instead of 8 and is consumed.
                if(hasFlags(0x40000100)) {
                    removeFlags(0x40000100);
                    nextAction = 11;
                    return;
                }
                nextAction = 8;
                return;
            }
            break;

        case 10:
            onRopeInput();
            return;

        case 11:
            onLandInput();
            return;

        case 12:
            onGuardInput();
            return;

        case 13:
            // State 13 is the turn inserted by enterStateAfterTransition; tryAction may still
            // start a grab, and when the animation ends facingRight is cleared so entering the
            // state saved in attr 8192 cannot route back into state 13.
            if(tryAction(isSecondary ? 34 : 1))
                return;
            if(hasFlags(0x48000000)) {
                facingRight = false;
                enterState(getAttr((short)8192));
                return;
            }
            break;

        case 14:
            // Resetting the timer to 5 every tick keeps it above zero during state 14, as
            // updateLogic takes only one off per tick.
            invulnTimer = 5;
            if(hasFlags(0x48000000)) {
                // At the end of action 33 the character variant flips and action 34 plays; when
                // that ends too, the player returns to state 0.
                if(action == 33) {
                    setSecondary(!isSecondary);
                    nextAction = 34;
                    return;
                }
                enterState(0);
                invulnTimer = 0;
                // enterState removes 0x80000040 on every call, so this flag lasts until the next
                // state change.
                addFlags(0x80000040);
                return;
            }
            break;

        case 15:
            onStrikeInput();
            return;

        case 16:
            onCounterInput();
            return;

        case 17:
            onPostHitInput();
            return;

        case 18:
            onSpecialInput();
            return;

        case 19:
            onHurtInput();
            return;

        case 20:
            // State 20 keeps moving with bits 2 and 4 only while the backward key is held.
            moveFlags |= 6;
            if(!GameScreen.isHeld(dirKeyMask(false)))
                enterState(1);
            return;

        case 21:
            // Landing state 21 runs the idle input first so the player can act at once, then
            // returns to state 0 when the animation ends.
            onIdleInput();
            if(hasFlags(0x48000000)) {
                enterState(0);
                return;
            }
            break;

        case 22:
        default:
            return;

        case 23:
            // beginDash moves the chase point one step per tick and switches to state 24 once it
            // is within one step of the anchor.
            beginDash(false);
            return;

        case 24:
            // An airborne transition during the dash ends it and drops swingTarget.
            if(checkRetreatOrAttack()) {
                addFlags(0x42000000);
                swingTarget = null;
                return;
            }
            // Attr 8198 holds the travel time in ticks that beginDash computed; once it is
            // exceeded, the swing target becomes the hook for state 25.
            if(timer > getAttr((short)8198)) {
                hookActor = swingTarget;
                swingTarget = null;
                enterState(25);
                return;
            }
            break;

        case 25:
            onDashInput();
            return;

        case 26:
            onRecoverInput();
            return;

        case 27:
            // State 27 switches to hook state 25 whenever a hook is recorded; otherwise, if
            // collision reports blockedLeft, it drops to state 5 and moves 64 pixels (0x4000)
            // down.
            if(hookActor != null)
                enterState(25);
            else {
                GameScreen.resolveCollision(0);
                if(blockedLeft) {
                    enterState(5);
                    posY += 0x4000;
                }
            }
            // An effect is spawned every fifth tick, only on levels 0 and 1.
            if(timer % 5 == 0 && GameScreen.currentLevel < 2)
                spawnOffset(40, 1, hasFlags(0x80000001), 0, 0);
            return;

        case 29:
            // Waits until the actor tryEscape attached to reaches action 17 or 15, then releases
            // it.
            if(swingTarget.action == 17 || swingTarget.action == 15) {
                swingTarget = null;
                enterState(0);
                return;
            }
            break;

        case 30:
            if(hasFlags(0x48000000)) {
                enterState(1);
                return;
            }
            break;

        case 31:
            // State 31 holds a grabbed actor from the strike combo until the animation ends.
            if(hasFlags(0x48000000)) {
                enterState(1);
                grabTarget = null;
                swingTarget = null;
                return;
            }
            if(!isSecondary) {
                // The primary character stays glued at gapRight of the target, and a kind-1 target
                // hides the world on frame 13 only; state 0's entry sets worldVisible back to
                // true.
                posX = gapRight(grabTarget);
                if(grabTarget.kind == 1)
                    GameScreen.worldVisible = frameIndex != 13;
                return;
            }
            // From frame 8 on, the secondary character's grab target also becomes swingTarget,
            // which tryAttackNearby reads.
            if(frameIndex >= 8)
                swingTarget = grabTarget;
            return;

        case 32:
            // State 32 comes from tryAction's fallback target (a forward contact in subAction 27);
            // action 5 walks up until the gap is 16 or less.
            if(action == 5) {
                if(gapToPlayer(grabTarget) <= 16) {
                    if(grabTarget.kind == 3) {
                        // A kind-3 target starts the prompt sequence of state 26 at action 86 and
                        // is told attr 8196 = 3 with subAction 12.
                        enterState(26);
                        nextAction = 86;
                        grabTarget.setAttr((short)8196, 3);
                        grabTarget.setSubAction(12);
                        return;
                    }
                    posX = gapRight(grabTarget);
                    nextAction = 61;
                    // Dropping bit 8 stops updateLogic's contact step from pushing the two actors
                    // apart during action 61.
                    moveFlags &= ~8;
                }
                return;
            }
            // When the animation ends, posX shifts by half the sum of attrs 8214 and 8215; for 4
            // and 20 that is (24 << 8) / 2 = 3072, or 12 pixels.
            if(hasFlags(0x48000000)) {
                enterState(1);
                posX += (getAttr((short)8214) + getAttr((short)8215) << 8) / 2;
                return;
            }
            // On frame 5 the target is released into subAction 10 and forgotten, so later ticks
            // only wait for the end of the animation.
            if(frameIndex == 5) {
                spawnOffset(14, 13, hasFlags(0x80000001), 0, 0);
                GameScreen.playMusic(10);
                grabTarget.subAction = 10;
                grabTarget = null;
            }
            return;

        case 33:
            // State 33 clamps posX each tick to the bar range that checkRetreatOrAttack stored in
            // attrs 8203 and 8204 (pixels, shifted to fixed point) and pins posY to attr 8206.
            int minX = getAttr((short)8203) << 8;
            int maxX = getAttr((short)8204) << 8;
            if(posX < minX)
                posX = minX;
            else
            if(posX > maxX)
                posX = maxX;
            posY = getAttr((short)8206) << 8;
            moveFlags |= 1;
            // The secondary character can dash off the bar toward a target; it starts 16 pixels
            // (4096) higher and beginDash(true) launches at once.
            if(isSecondary && GameScreen.isPressed(16384) && tryAttackTarget(null)) {
                spawnOffsetByAttr(nextAction, (short)-1, (short)8221);
                posY -= 4096;
                beginDash(true);
                return;
            }
            // Action 67 is the resting pose: forward input moves (68), backward turns, attack
            // strikes (63), and key 1 gives action 123.
            if(action == 67) {
                if(GameScreen.isPressed(dirKeyMask(true)) || GameScreen.isHeld(dirKeyMask(true))) {
                    nextAction = 68;
                    return;
                }
                if(GameScreen.isPressed(dirKeyMask(false))) {
                    bounceOff();
                    return;
                }
                if(GameScreen.isPressed(16384)) {
                    nextAction = 63;
                    return;
                }
                // The player stays on the bar while key 2 is not pressed and a climbable is still
                // recorded; otherwise falls through to the drop below.
                if(!GameScreen.isPressed(2) && climbable != null) {
                    if(GameScreen.isPressed(1))
                        nextAction = 123;
                    return;
                }
                // Dropping enters state 5, applies its animation at once, lowers posY by 16 minus
                // attr 8221 pixels (for attr 10 that is 1536), and tryRetreat re-enters state 5
                // with an effect when no climbable is recorded.
                enterState(5);
                setState(nextAction);
                posY += (16 - getAttr((short)8221)) << 8;
                tryRetreat();
                return;
            }
            // While moving, tryRetreat drops the player once the bar is no longer recorded;
            // releasing forward returns to action 67.
            if(action == 68) {
                tryRetreat();
                if(!GameScreen.isHeld(dirKeyMask(true)))
                    nextAction = 67;
                if(timer % 5 == 0 && GameScreen.currentLevel < 2)
                    spawnOffset(40, 1, hasFlags(0x80000001), 0, 0);
                return;
            }
            // The bar attack deals a fixed 99 damage.
            if(action == 63) {
                tryHit(99);
                if(hasFlags(0x48000000)) {
                    nextAction = 67;
                    return;
                }
            } else
            if(action == 123 && hasFlags(0x48000000)) {
                nextAction = 67;
                return;
            }
            break;

        case 34:
            moveFlags |= 6;
            promptActor.removeFlags(0x40000100);
            promptActor.posY = posY - 16384;
            promptActor.posX = posX;
            promptActor.setState(2);
            // The state is left as soon as the grab target is gone or has no health.
            if(grabTarget == null || grabTarget.health <= 0) {
                enterState(1);
                return;
            }
            // Action 116 stays at gapLeft of the target and, when finished, turns around, shifts
            // by half the width sum and returns to state 1.
            if(action == 116) {
                posX = gapLeft(grabTarget);
                if(hasFlags(0x48000000)) {
                    bounceOff();
                    posX += (getAttr((short)8214) + getAttr((short)8215) << 8) / 2;
                    enterState(1);
                    grabTarget = null;
                    return;
                }
            } else
            if(action == 120) {
                // Action 120 faces the target and sticks to its right gap; if collision blocks the
                // player on the right, the target is moved to its own gapRight instead.
                turnToward(grabTarget);
                posX = gapRight(grabTarget);
                GameScreen.resolveCollision(0);
                if(blockedRight)
                    grabTarget.posX = grabTarget.gapRight(this);
                // Mask checkGrab(true) | 1 confirms: the target switches to state 33 and the
                // player plays action 116.
                if(GameScreen.isPressed(checkGrab(true) | 1)) {
                    GameScreen.showMessageIndex(78);
                    grabTarget.setState(33);
                    nextAction = 116;
                    addFlags(0x44000000);
                    // Clearing moveFlags skips collision and contact handling for the rest of this
                    // tick.
                    moveFlags = 0;
                    return;
                }
                promptActor.addFlags(0x40000100);
                return;
            }
            break;

        case 35:
            // Flag 0x40020000 is consumed to start a jump from state 3 with action 8.
            if(hasFlags(0x40020000)) {
                removeFlags(0x40020000);
                addFlags(0x40001000);
                enterState(3);
                nextAction = 8;
                return;
            }
            // Actions 94 and 98 keep hitting until they end, then action 13 plays; an attack press
            // starts the variant's strike.
            if(action == 94 || action == 98) {
                if(hasFlags(0x48000000))
                    nextAction = 13;
                else
                    tryHit(-1);
            } else
            if(GameScreen.isPressed(16384)) {
                nextAction = isSecondary ? 98 : 94;
                return;
            }
            break;

        case 36:
            // State 36 is a mash prompt: tick 1 resets the count and shows the prompt, ticks 2 to
            // 20 count attack presses, and after tick 20 the outcome is decided.
            if(timer <= 1) {
                mashCount = 0;
                promptActor.addFlags(0x40000100);
                promptActor.posY = posY - 16384;
                promptActor.posX = posX;
                promptActor.setState(5);
            } else
            if(timer > 20) {
                promptActor.removeFlags(0x40000100);
                Actor actor2 = findNearestActor(52, 0, 0, 0, 0);
                // Fewer than 3 presses plays action 122 and sends the kind-52 actor to state 20; 3
                // or more sets it to state 8 and goes to state 38 with action 60.
                if(mashCount < 3) {
                    nextAction = 122;
                    addFlags(0x44000000);
                    actor2.setState(20);
                    actor2.addFlags(0x44000000);
                } else {
                    // enterState(0) runs its side effects (such as worldVisible = true) before
                    // state 38 is entered; state 38's entry keeps the nextAction of 60.
                    enterState(0);
                    actor2.setState(8);
                    actor2.timer = 0;
                    nextAction = 60;
                    enterState(38);
                }
            } else
            if(GameScreen.isPressed(16384))
                mashCount++;
            // When action 122 ends, GameScreen.changeState(24) is called.
            if(action == 122 && hasFlags(0x48000000)) {
                GameScreen.changeState(24);
                return;
            }
            break;

        case 38:
            // Action 131 keeps the camera's horizontal target fixed (mode bit 0x1000000 via
            // 0x3000000) and turns off movement checks until the player is more than 32 pixels
            // left of cameraX.
            if(action == 131) {
                cameraOverride |= 0x3000000;
                moveFlags = 0;
                if(posX >> 8 < GameScreen.cameraX - 32)
                    GameScreen.changeState(24);
                return;
            }
            if(action == 60 && hasFlags(0x48000000)) {
                enterState(0);
                return;
            }
            break;

        case 39:
            moveFlags |= 6;
            // State 39 holds on to the partner while it is in action 30, pushing the partner away
            // when collision blocks the player on the right; key 2 starts state 4.
            if(partner != null && partner.action == 30) {
                turnToward(partner);
                posX = gapRight(partner);
                GameScreen.resolveCollision(0);
                if(blockedRight)
                    partner.posX = partner.gapRight(this);
                if(!GameScreen.isPressed(2))
                    return;
                enterState(4);
                return;
            }
            // Once the partner is gone or out of action 30, flag 0x40800000 is dropped and the
            // player returns to state 0.
            if(partner == null || partner.action != 30) {
                removeFlags(0x40800000);
                enterState(0);
                return;
            }
            break;

        case 40:
            // State 40 follows the same release path as action 116 in state 34, and returns to
            // state 0 when action 60 or 119 ends.
            moveFlags |= 2;
            if(action == 116) {
                moveFlags |= 4;
                posX = gapLeft(grabTarget);
                if(hasFlags(0x48000000)) {
                    bounceOff();
                    posX += (getAttr((short)8214) + getAttr((short)8215) << 8) / 2;
                    enterState(1);
                    grabTarget = null;
                    return;
                }
            } else
            if((action == 60 || action == 119) && hasFlags(0x48000000))
                enterState(0);
            break;
        }
    }

    /**
     * Resets the shared per-state values and then runs the setup for the new state; some cases
     * call setState so the animation starts this tick, others leave nextAction for updateLogic to
     * apply, and recursive calls repeat the whole reset.
     */
    final void enterState(int state) {
        GameScreen.setPaused(false);
        // wasJumping is cleared for the new state, but its old value stays in jumping for state
        // 23's choice of animation.
        boolean jumping = wasJumping;
        wasJumping = false;
        previousState = subAction;
        subAction = state;
        timer = 0;
        // Every state starts with only contact handling (bit 8); cases add bits or clear them.
        moveFlags = 8;
        addFlags(0x44000000);
        removeFlags(0x80000040);
        // 1549 is 0x60D: low byte 13 puts the camera 55 pixels above the player and byte 0x06
        // leads 22 pixels horizontally (see applyCamera).
        cameraDefaults = 1549;
        switch(state) {
        case 0:
            GameScreen.worldVisible = true;
            removeFlags(0x44000000);
            // State 0 with facingRight set becomes state 1; for the secondary character state 1
            // clears facingRight and returns to 0, so the recursion ends after one round and the
            // outer case still adds bits 2 and 4.
            if(facingRight) {
                enterState(1);
            } else {
                nextAction = isSecondary ? 3 : 1;
            }
            moveFlags |= 6;
            break;

        case 1:
            if(isSecondary) {
                facingRight = false;
                enterState(0);
                return;
            }
            facingRight = true;
            removeFlags(0x44000000);
            nextAction = 2;
            moveFlags |= 6;
            break;

        case 2:
            if(facingRight) {
                nextAction = 5;
            } else {
                nextAction = 4;
            }
            removeFlags(0x44000000);
            removeFlags(0x40010000);
            moveFlags |= 5;
            break;

        case 3:
            // With facingRight set, state 3 only plays action 58 with bit 2.
            if(facingRight) {
                moveFlags |= 2;
                nextAction = 58;
                return;
            }
            // Attr 8194 stores the take-off height in pixels; state 21 measures the fall against
            // it.
            setAttr((short)8194, posY >> 8);
            // A caller that added 0x40001000 wants a plain jump: wasJumping is set and no foe
            // search runs.
            if(hasFlags(0x40001000)) {
                wasJumping = true;
                addFlags(0x41000000);
                removeFlags(0x40001000);
                return;
            }
            removeFlags(0x41000000);
            addFlags(0x40000400);
            // findNearestFoe may itself enter state 25 and return -2, in which case none of the
            // branches below runs.
            int k = findNearestFoe();
            if(k == -1 || k == -3) {
                nextAction = 6;
                return;
            }
            if(k >= 0) {
                // The shift applies to the difference: for k = 100 and attr 8214 = 12, posX
                // becomes 88 << 8 = 22528, putting the player beside the foe before action 7.
                posX = k - getAttr((short)8214) << 8;
                nextAction = 7;
                return;
            }
            break;

        case 4:
            // The secondary character always clears facingRight here, while the primary character
            // keeps it.
            facingRight = !isSecondary && facingRight;
            nextAction = facingRight ? 14 : 13;
            if(isSecondary) {
                // The secondary character with its partner ahead plays action 20 and cancels any
                // queued attack; otherwise it queues action 107 as the follow-up.
                if(partner != null && isAhead(partner)) {
                    nextAction = 20;
                    finishAttack();
                    return;
                }
                queueAttack(107);
                return;
            }
            break;

        case 5:
            wasJumping = true;
            moveFlags = 0;
            nextAction = 15;
            // Flag 0x40000400 records whether the jump had horizontal speed when it began.
            if(velX == 0) {
                removeFlags(0x40000400);
            } else {
                addFlags(0x40000400);
            }
            // The take-off height here includes attr 8223 added to the pixel y.
            setAttr((short)8194, (posY >> 8) + getAttr((short)8223));
            break;

        case 6:
            wasJumping = true;
            moveFlags = 0;
            nextAction = 17;
            break;

        case 7:
            // State 7 gives 15 ticks of immunity and plays the action stored in attr 8193: 18 from
            // tryPickup or 19 from slope climbs.
            invulnTimer = 15;
            moveFlags = 0;
            nextAction = getAttr((short)8193);
            addFlags(0x42000000);
            setState(nextAction);
            if(nextAction == 19)
                addFlags(0x40008000);
            break;

        case 8:
            // State 8 plays the attack that queueAttack stored in attr 8200.
            nextAction = getAttr((short)8200);
            moveFlags |= 1;
            removeFlags(0x40800000);
            break;

        case 10:
            // The rope's top from its rectangle is stored in attr 8203 and the player is not
            // allowed above it.
            GameScreen.readActorRect(climbable.attrSlot, rectA);
            setAttr((short)8203, rectA[1]);
            if(posY < rectA[1] << 8)
                posY = rectA[1] << 8;
            wasJumping = true;
            moveFlags = 0;
            spawnOffsetByAttr(25, (short)-1, (short)8221);
            nextAction = 25;
            // 2055 is 0x807: low byte 7 puts the camera 11 pixels below the player and byte 0x08
            // gives no horizontal lead.
            cameraDefaults = 2055;
            removeFlags(0x40000200);
            break;

        case 11:
            setAttr((short)8194, posY >> 8);
            wasJumping = true;
            nextAction = 27;
            cameraDefaults |= 0x2000000;
            break;

        case 12:
            // Guard animation 29 for the primary character and 30 for the secondary character.
            nextAction = isSecondary ? 30 : 29;
            removeFlags(0x44000000);
            removeFlags(0x40080000);
            invulnTimer = 15;
            break;

        case 13:
            nextAction = 32;
            return;

        case 14:
            invulnTimer = 15;
            setState(33);
            nextAction = 33;
            swingTarget = null;
            GameScreen.playMusic(0);
            break;

        case 15:
            moveFlags |= 5;
            // State 15 strikes: facing a kind-2 contact that is not in action 30 or 31, the
            // primary character plays 117 and puts that actor in state 34; otherwise 94 or 98 by
            // variant, with the next action (95, 99 or 118) queued.
            facingRight = !isSecondary;
            Actor actor = (hasFlags(0x80000001) ? leftContact : rightContact);
            if(isSecondary || actor == null || actor.kind != 2 || actor.action == 30 || actor.action == 31) {
                nextAction = isSecondary ? 98 : 94;
            } else {
                nextAction = 117;
                actor.setState(34);
            }
            queueAttack(nextAction + 1);
            return;

        case 16:
            moveFlags |= 2;
            invulnTimer = 15;
            return;

        case 17:
            moveFlags = 0;
            // Grab finishers draw 10 layers lower; actions 76, 79, 84 and 92 restore zLayer from
            // spriteInfo.
            zLayer -= 10;
            // Attr 8196 holds the findTarget index tryAction matched, so each case is the move for
            // that kind of reach.
            switch(getAttr((short)8196)) {
            case 0:
                if(grabTarget.kind == 3) {
                    nextAction = 81;
                    break;
                }
                nextAction = 77;
                break;

            case 1:
                nextAction = 90;
                break;

            case 2:
                wasJumping = true;
                nextAction = 74;
                setState(nextAction);
                // Index 2 jumps at the target with a velocity that covers the gap in 4 ticks,
                // matching action 74's 4-tick wait outside scripted play.
                velX = (grabTarget.posX - posX) / 4;
                velY = ((grabTarget.posY - posY) + (grabTarget.getAttr((short)8221) - getAttr((short)8223) << 8)) / 4;
                break;

            case 3:
                nextAction = 80;
                spawnOffsetByAttr(nextAction, (short)-1, (short)8221);
                cameraDefaults = 1543;
                if(hasFlags(0x80000001) != grabTarget.hasFlags(0x80000001))
                    bounceOff();
                break;

            case 4:
                nextAction = 79;
                removeFlags(0x42000000);
                break;

            case 5:
                grabTarget.setSubAction(24);
                swingTarget = grabTarget;
                nextAction = 42;
                // Index 5 moves toward the target's far edge over 5 ticks; attr 8198 = 5 is the
                // wait action 42 uses before snapping onto the target.
                velX = (grabTarget.posX - posX + (grabTarget.getAttr((short)8215) << 8)) / 5;
                velY = (grabTarget.posY - posY) / 5;
                setAttr((short)8198, 5);
                removeFlags(0x42000000);
                setFacingDir(grabTarget.posX - posX);
                break;
            }
            return;

        case 18:
            // The landing effect is only spawned if no effect actor was recorded this tick.
            if(effectActor == null)
                spawnOffset(14, 0, hasFlags(0x80000001), 6144, 0);
            nextAction = 39;
            moveFlags |= 4;
            removeFlags(0x40000200);
            return;

        case 19:
            cameraDefaults = 1549;
            wasJumping = true;
            // State 19 aligns the player with the hazard at hazardX, offset by attr 8214 pixels.
            posX = hazardX - (getAttr((short)8214) << 8);
            spawnOffsetByAttr(28, (short)8214, (short)-1);
            return;

        case 20:
            removeFlags(0x44000000);
            moveFlags |= 2;
            nextAction = 40;
            return;

        case 21:
            // Fall damage: a drop of more than 112 pixels costs 15 health, and one of more than
            // 144 pixels, or any drop that leaves no health, kills; from 100 to 230 (130 pixels)
            // the player loses 15 and lands with action 12.
            short word0 = getAttr((short)8194);
            int l = posY >> 8;
            // The mask drops the fractional bits (and any above bit 23) so the player lands on a
            // whole pixel.
            posY &= 0xffff00;
            if(effectActor == null)
                spawnOffset(14, 1, hasFlags(0x80000001), 0, 0);
            if(l - word0 > 112) {
                receiveHit(this, 15);
                GameScreen.hudDirty = true;
                GameScreen.hudActor.addFlags(0x40004000);
            }
            if(l - word0 <= 144 && health > 0) {
                if(hasFlags(0x40100000)) {
                    nextAction = 76;
                    removeFlags(0x40100000);
                    return;
                }
                nextAction = 12;
                return;
            }
            receiveHit(this, health);
            nextAction = 41;
            GameScreen.hudActor.addFlags(0x40004000);
            return;

        case 22:
        default:
            return;

        case 23:
            // Airborne dashes pick an angled animation from pickAnimIndex; grounded ones face the
            // target through dashAway and play action 50.
            if(jumping) {
                nextAction = pickAnimIndex();
            } else {
                nextAction = dashAway();
            }
            removeFlags(0x42000000);
            return;

        case 24:
            wasJumping = true;
            setAttr((short)8194, posY >> 8);
            removeFlags(0x42000000);
            nextAction = pickAnimIndex();
            return;

        case 25:
            wasJumping = true;
            cameraDefaults = 1545;
            // Hook grab: the hook's slot is excluded from the next target search, the player snaps
            // to the hook, and hook attrs 16395, 16394 and 16396 set fixed facing, the 0x40000200
            // turn request and flag 0x40002000.
            excludedTargetId = hookActor.attrSlot;
            removeFlags(0x44000000);
            addFlags(0x42000000);
            nextAction = 53;
            posX = hookActor.posX;
            posY = hookActor.posY;
            removeFlags(0x40000200);
            removeFlags(0x40020000);
            addFlags(0x41000000);
            hookFixedFacing = false;
            // With a fixed-direction hook, 0x40000200 is set when the hook's attr 16394 being 1
            // disagrees with the mirror flag, so the swing turns around at timer 6.
            if(hookActor.getAttr((short)16395) == 1) {
                if(hookActor.getAttr((short)16394) == 1 != hasFlags(0x80000001))
                    addFlags(0x40000200);
                else
                    removeFlags(0x40000200);
                hookFixedFacing = true;
            }
            if(hookActor.getAttr((short)16396) == 1)
                addFlags(0x40002000);
            else
                removeFlags(0x40002000);
            // Attr 8205 keeps the hook's slot so case 53 of onDashInput can find it again through
            // GameScreen.entitySlots.
            setAttr((short)8205, hookActor.attrSlot);
            moveFlags = 0;
            return;

        case 26:
            // Entering state 26 always asks for the attack key on the first prompt, because
            // startRecover(true) forces the choice.
            startRecover(true);
            moveFlags = 0;
            return;

        case 27:
            cameraDefaults = 1538;
            nextAction = 56;
            setState(nextAction);
            removeFlags(0x44000000);
            return;

        case 29:
            nextAction = 57;
            return;

        case 30:
            nextAction = 59;
            setState(nextAction);
            return;

        case 31:
            // Entering state 31 counts into GameScreen.scoreStats[2].
            GameScreen.scoreStats[2]++;
            moveFlags = 0;
            spawnOffset(27, 0, false, 0, 0);
            return;

        case 32:
            nextAction = 5;
            return;

        case 33:
            // Placing the player 256 units (one pixel) inside the bar range keeps the entry point
            // strictly between the ends.
            int minX = getAttr((short)8203) << 8;
            int maxX = getAttr((short)8204) << 8;
            if(posX <= minX)
                posX = minX + 256;
            else
            if(posX >= maxX)
                posX = maxX - 256;
            moveFlags |= 1;
            nextAction = 67;
            setState(nextAction);
            removeFlags(0x44000000);
            cameraDefaults = 1538;
            return;

        case 34:
            nextAction = 120;
            setState(nextAction);
            removeFlags(0x44000000);
            return;

        case 35:
            nextAction = 13;
            setState(nextAction);
            moveFlags = 0;
            return;

        case 38:
            moveFlags = 0;
            break;

        case 39:
            nextAction = 120;
            setState(nextAction);
            removeFlags(0x44000000);
            return;
        }
    }

    /**
     * Per-tick entry: skips frozen cutscene ticks, handles out-of-view death, timers and the
     * attack buffer, runs updateState, applies the chosen animation, resolves collision and
     * contact by moveFlags, moves, aims the camera and finally clears the per-tick references.
     */
    final void updateLogic() {
        if(kind == 19) {
            super.updateLogic();
            return;
        }
        // While a cutscene runs with its actor's attr 16394 at 0 or 3, the whole tick is skipped,
        // camera included.
        if(GameScreen.cutscene >= 0 && (GameScreen.cutsceneActor.getAttr((short)16394) == 0 || GameScreen.cutsceneActor.getAttr((short)16394) == 3))
            return;
        // During a cutscene, or when cameraOverride's top bit is set, a living player more than
        // 250 pixels below cameraY is killed.
        if((GameScreen.cutscene >= 0 || (cameraOverride & 0x80000000) != 0) && posY >> 8 > GameScreen.cameraY + 250 && health > 0)
            receiveHit(this, health);
        if(invulnTimer > 0)
            invulnTimer--;
        // A press during the countdown (ticks 6 to 1 after queueAttack) sets flag 0x40800000 and
        // ends the window; at 0 or -1 presses are ignored.
        if(attackQueueTimer > 0) {
            attackQueueTimer--;
            if(GameScreen.isPressed(16384)) {
                attackQueueTimer = -1;
                addFlags(0x40800000);
            }
        }
        // Facing before updateState, compared afterwards to see whether a handler turned the
        // player.
        boolean facedLeft = hasFlags(0x80000001);
        // nextAction starts as the current action, so handlers only write it to change the
        // animation.
        nextAction = action;
        if(GameScreen.isPressed(1024)) {
            if(GameScreen.scriptFlag) {
                GameScreen.setCutscene(false);
            } else if(pauseRequest > 0) {
                pauseRequest = 0;
                GameScreen.setCutscene(true);
            }
        }
        updateState();
        // setState runs when the animation changed, or when the facing changed while 0x40040000 is
        // clear; onDashInput sets that flag after turning and advancing frames itself, so the turn
        // does not restart the animation.
        if(nextAction != action || (facedLeft ^ hasFlags(0x80000001)) != hasFlags(0x40040000))
            setState(nextAction);
        boolean stopped = false;
        // Any of bits 1, 2 or 4 needs a fresh collision query first.
        if((moveFlags & 7) != 0) {
            GameScreen.resolveCollision(0);
            if((moveFlags & 1) != 0 && blockedLeft)
                stopped = true;
            if((moveFlags & 2) != 0 && blockedRight)
                stopped = true;
            if((moveFlags & 4) != 0) {
                // Bit 4: blockedAhead kills at once; no ceilingHit means there is nothing
                // underfoot, so the player falls (state 5, action 15); otherwise a slope without
                // edgeAhead starts a climb.
                if(blockedAhead) {
                    receiveHit(this, health);
                    setState(41);
                } else if(!ceilingHit) {
                    enterState(5);
                    setState(15);
                } else if(slopeFound && !edgeAhead) {
                    setFacingDir(climbDir);
                    posX = targetX;
                    posY = targetY;
                    setAttr((short)8193, 19);
                    // If facingRight is set the climb waits behind the turn of state 13, and
                    // setState applies whichever action was picked.
                    enterStateAfterTransition(7);
                    setState(nextAction);
                }
            }
        }
        if((moveFlags & 8) != 0) {
            // The contact probe reaches the pixel part of velX, or one pixel to the facing side at
            // rest; with velX of 768 the probe is 3 pixels.
            int i = velX >> 8;
            if(velX == 0)
                i = hasFlags(0x80000001) ? -1 : 1;
            Actor actor;
            // The partner is skipped only when it is the actor found, this actor plays action 20,
            // the partner is in subAction 15, and either previousState is 39 or the partner plays
            // action 12.
            if((actor = findCarriable(i)) != null && (partner == null || actor != partner || action != 20 || previousState != 39 && partner.action != 12 || partner.subAction != 15)) {
                // Outside rope state 10 and action 72, contact is resolved sideways: when stopped
                // the other actor is moved to touch, otherwise the player moves to touch it.
                if(subAction != 10 && action != 72) {
                    if(stopped)
                        actor.posX = actor.contactX(this);
                    else
                        posX = contactX(actor);
                } else
                if(posY < actor.posY && velY >= 0) {
                    // On a rope or in action 72, contact is vertical: landing on top uses this
                    // actor's attr 8223 as the height, hitting from below uses the other actor's
                    // attr 8223.
                    posY = actor.posY - (getAttr((short)8223) << 8);
                } else
                if(posY > actor.posY && velY <= 0)
                    posY = actor.posY + (actor.getAttr((short)8223) << 8);
                // After contact, the horizontal velocity is not applied this tick.
                stopped = true;
            }
        }
        if(velX != 0 || velY != 0) {
            // Without bit 0x10, movement goes through moveWithCollision with no horizontal part
            // when stopped; with it, positions simply add the velocity.
            if((moveFlags & 0x10) == 0)
                moveWithCollision(stopped ? 0 : velX, velY);
            else {
                posX += velX;
                posY += velY;
            }
        }
        // Acceleration is added after the move, so it takes effect on the next tick.
        velX += accelX;
        velY += accelY;
        applyCamera();
        // All per-tick references are cleared here, including hookActor and partner, so each tick
        // starts without them.
        leftActor = null;
        rightActor = null;
        leftContact = null;
        rightContact = null;
        lastHitActor = null;
        hookActor = null;
        climbable = null;
        effectActor = null;
        partner = null;
    }

    /**
     * Builds a camera target from cameraOverride merged with cameraDefaults: the low byte sets the
     * vertical offset, the second byte the horizontal lead, and top-byte bits choose held axes;
     * contacts centre the view between the player and them.
     */
    final void applyCamera() {
        // State 26 always holds the horizontal target and ignores contacts.
        if(subAction == 26)
        {
            cameraOverride = 0x3000000;
            leftContact = null;
            rightContact = null;
        }
        // Only cameraOverride supplies the mode byte; cameraDefaults contributes only its two low
        // bytes.
        int i = cameraOverride & 0xff000000;
        // A non-zero override without mode bits is used whole; otherwise each low byte comes from
        // the override when non-zero, else from cameraDefaults.
        if(cameraOverride != 0 && i == 0)
        {
            i = cameraOverride;
        } else
        {
            i |= ((cameraOverride & 0xff) == 0 ? cameraDefaults : cameraOverride) & 0xff;
            i |= ((cameraOverride & 0xff00) == 0 ? cameraDefaults : cameraOverride) & 0xff00;
        }
        int i2;
        if((i & 0xff000000) == 0x2000000)
        {
            i2 = GameScreen.cameraTargetY;
        } else
        {
            // Vertical offset is (low byte - 8) * 11 pixels above the player: 13 gives 55 above, 7
            // gives 11 below, 2 gives 66 below.
            i2 = (posY >> 8) - ((i & 0xff) - 8) * 11;
            // With bit 31, the target never moves below the current camera target Y.
            if((i & 0x80000000) != 0 && GameScreen.cameraTargetY < i2)
                i2 = GameScreen.cameraTargetY;
        }
        int i1;
        if(leftContact == null && rightContact == null)
        {
            // Mode bit 0x1000000 makes the lead equal to the distance from the current target, so
            // the horizontal target stays where it is.
            if((i & 0x1000000) != 0)
                i1 = (posX >> 8) - GameScreen.cameraTargetX;
            else
                i1 = ((i & 0xff00) - 2048 >> 8) * 11;
            // The lead is ((second byte << 8) - 2048 >> 8) * 11: byte 6 gives -22 (camera 22
            // pixels ahead of +x), and it is mirrored when facing lower x unless the override
            // supplied that byte.
            if((i & 0x1000000) == 0 && (cameraOverride & 0xff00) == 0 && hasFlags(0x80000001))
                i1 = -i1;
            GameScreen.setCameraTarget((posX >> 8) - i1, i2);
        } else
        {
            // With one contact the target is the midpoint of the two positions, as shifting the
            // sum by 9 halves it and converts to pixels; with both contacts the player stays
            // centred.
            if(leftContact == null)
                i1 = rightContact.posX + posX >> 9;
            else
            if(rightContact == null)
                i1 = leftContact.posX + posX >> 9;
            else
                i1 = posX >> 8;
            GameScreen.setCameraTarget(i1, i2);
        }
        // The override lasts one call.
        cameraOverride = 0;
    }

    /**
     * Idle input (state 0): tries grabs, then key 2 (slope climb or state 4), forward (state 2),
     * backward (turn), the jump mask (state 3 or hazard state 19), the backward-grab mask and the
     * attack key, in that priority.
     */
    final void onIdleInput() {
        GameScreen.resolveCollision(0);
        // Any recorded contact changes how jumps and backward grabs start.
        boolean flag = leftContact != null || rightContact != null;
        // Primary characters try reach index 0, secondary ones indexes 1 and 5 (mask 34).
        if(tryAction(isSecondary ? 34 : 1))
            return;
        if(GameScreen.isPressed(2)) {
            // A slope climb is taken only when supportBelow or pitNear is false; attr 8193 = 19
            // makes state 7 play action 19.
            if(slopeFound && (!supportBelow || !pitNear)) {
                setFacingDir(climbDir);
                posX = targetX;
                posY = targetY;
                setAttr((short)8193, 19);
                enterState(7);
                return;
            }
            enterState(4);
            return;
        }
        if(GameScreen.isPressed(dirKeyMask(true)) || GameScreen.isHeld(dirKeyMask(true))) {
            enterState(2);
            return;
        }
        if(GameScreen.isPressed(dirKeyMask(false))) {
            bounceOff();
            moveFlags |= 1;
            return;
        }
        // Mask 1 or forward-grab jumps normally unless the primary character, not in facingRight,
        // stands by a hazard, which goes to state 19.
        if(GameScreen.isPressed(1 | checkGrab(true))) {
            if(isSecondary || facingRight || !hazardFound) {
                removeFlags(0x40001000);
                enterState(3);
            } else {
                enterState(19);
            }
        } else
        if(GameScreen.isPressed(checkGrab(false))) {
            // Without contacts the player turns and jumps (through state 13 when facingRight);
            // with a contact, facingRight is set so state 3 plays action 58 instead.
            if(!flag) {
                bounceOff();
                enterStateAfterTransition(3);
            } else {
                facingRight = true;
                enterState(3);
            }
        } else
        if(GameScreen.isPressed(16384)) {
            // The secondary character's attack first tries tryEscape, then strikes if that fails.
            if(isSecondary) {
                if(tryEscape())
                    return;
            }
            enterState(15);
        }
    }

    /**
     * Input for state 1, which enterState(0) reaches while facingRight is set; forward keeps state
     * 2, and backward, jumps, guard, attack and key 16 lead out with or without the state 13 turn.
     */
    final void onWalkInput() {
        boolean flag = leftContact != null || rightContact != null;
        // actor is the contact behind the player, actor1 the contact in front (the mirror flag
        // swaps left and right).
        Actor actor = hasFlags(0x80000001) ? rightContact : leftContact;
        Actor actor1 = hasFlags(0x80000001) ? leftContact : rightContact;
        if(tryAction(1))
            return;
        // Forward moves to state 2, directly when touching something, else through the turn of
        // state 13 when facingRight is set.
        if(GameScreen.isPressed(dirKeyMask(true)) || GameScreen.isHeld(dirKeyMask(true))) {
            if(flag) {
                enterState(2);
                return;
            } else {
                enterStateAfterTransition(2);
                return;
            }
        }
        if(!GameScreen.isPressed(checkGrab(false)) && !GameScreen.justTapped(dirKeyMask(false)) || actor != null) {
            if(GameScreen.isPressed(dirKeyMask(false))) {
                // Backward with a contact in front pushes away (state 20); with one behind it only
                // turns; with neither it turns and starts state 2.
                if(actor1 != null) {
                    enterState(20);
                    return;
                }
                if(actor != null) {
                    bounceOff();
                    return;
                }
                bounceOff();
                enterStateAfterTransition(2);
                return;
            }
            // Key 1 guards when touching something, else jumps.
            if(GameScreen.isPressed(1) || GameScreen.isHeld(1)) {
                if(flag)
                    enterState(12);
                else
                    enterStateAfterTransition(3);
                return;
            }
            // Forward-grab without contacts starts a jump but does not return, so later checks in
            // this call still run.
            if(GameScreen.isPressed(checkGrab(true)) && !flag)
                enterStateAfterTransition(3);
            if(GameScreen.isPressed(16384)) {
                enterState(15);
                return;
            }
            // Key 2 picks a slope climb or state 4 and also does not return.
            if(GameScreen.isPressed(2)) {
                if(slopeFound && (!supportBelow || !pitNear)) {
                    setFacingDir(climbDir);
                    posX = targetX;
                    posY = targetY;
                    setAttr((short)8193, 19);
                    enterState(7);
                } else {
                    enterState(4);
                }
            }
            // Key 16 returns to state 0 unless the contact the player faces, or else the one
            // behind, is of kind 33 or 52.
            if(GameScreen.isPressed(16)) {
                Actor actor2;
                if(flag && (actor2 = actor == null ? actor1 : actor) != null && (actor2.kind == 33 || actor2.kind == 52))
                    return;
                enterStateAfterTransition(0);
            }
            return;
        }
        if(flag)
            enterState(3);
        else
            enterStateAfterTransition(3);
    }

    /**
     * Enters state directly when facingRight is clear; otherwise stores it in attr 8192 and plays
     * turn state 13, whose end clears facingRight and enters the stored state.
     */
    final void enterStateAfterTransition(int state) {
        if(facingRight) {
            setAttr((short)8192, state);
            enterState(13);
            return;
        }
        facingRight = false;
        enterState(state);
    }

    /**
     * Guard state 12: during actions 29 and 30 the guard lasts only while key 1 is held; other
     * actions (guard reactions set by receiveHit) run with bit 2 until they end, then state 1.
     */
    final void onGuardInput() {
        // Immunity is refreshed each tick and set back to 0 when the guard is released.
        invulnTimer = 5;
        if(action != 29 && action != 30) {
            moveFlags |= 2;
            if(hasFlags(0x48000000))
                enterState(1);
            return;
        }
        if(!GameScreen.isHeld(1)) {
            invulnTimer = 0;
            enterState(0);
            return;
        }
    }

    /**
     * Timed prompt of state 26: the first press decides whether attr 8199 becomes 1 (the key in
     * attr 8195) or -1, and at the end of each animation the combo advances, ends in success (-2)
     * or fails.
     */
    final void onRecoverInput() {
        // Later presses still re-test while the value is 1, since only negative values stop the
        // check.
        if(getAttr((short)8199) >= 0 && GameScreen.anyPressed()) {
            promptActor.removeFlags(0x40000100);
            if(GameScreen.isPressed(getAttr((short)8195)))
                setAttr((short)8199, 1);
            else
                setAttr((short)8199, -1);
        }
        if(hasFlags(0x48000000)) {
            short word0;
            // Attr 8199 of -2 is set by advanceCombo on the last step (actions 89 or 104) and ends
            // the combo without the player being hit.
            if((word0 = getAttr((short)8199)) == -2)
            {
                beginRetreat(false);
                GameScreen.playMusic(8);
            } else
            if(word0 == 1) {
                // A correct press sets up a new prompt and advances the animation by one.
                startRecover(false);
                advanceCombo();
            } else
            {
                // No press or a wrong one fails: the grab target hits the player for 4 and the
                // sequence ends.
                beginRetreat(true);
            }
            return;
        }
        // Specific frames of actions 86, 89, 101, 102 and 103/104 hold the player at the target's
        // contact edge or set the lunge speed.
        if(action == 86)
            posX = contactX(grabTarget);
        if(action == 89 && frameIndex == 5)
            velX = 0;
        if(action == 101 && frameIndex == 3) {
            // At frame 3 of action 101 the player moves a sixteenth of the gap per tick (an
            // eighth, then halved) toward the target, and the target moves the opposite way at the
            // same speed.
            velX = (gapToPlayer(grabTarget) << 8) / 8;
            velX /= 2;
            if(grabTarget.posX < posX)
                velX = -velX;
            grabTarget.velX = -velX;
            swingTarget = grabTarget;
            return;
        }
        if(action == 102) {
            posX = gapRight(grabTarget);
            return;
        }
        if(action == 103 || action == 104)
            grabTarget.posX = grabTarget.gapLeft(this);
    }

    /**
     * Ends a grab sequence: true means failure (the target gets 0x40001000 and hits the player for
     * 4), false means success (recentred after action 104, back to state 1).
     */
    final void beginRetreat(boolean flag) {
        if(flag) {
            grabTarget.addFlags(0x40001000);
        } else {
            if(action == 104)
                posX += (getAttr((short)8214) + getAttr((short)8215) << 8) / 2;
            GameScreen.playMusic(8);
        }
        // Both paths call changeState(10), clear the grab and swing targets, set attr 8199 to -3
        // and hide the prompt.
        GameScreen.changeState(10);
        if(flag)
            receiveHit(grabTarget, 4);
        else
            enterState(1);
        grabTarget = null;
        swingTarget = null;
        setAttr((short)8199, -3);
        promptActor.removeFlags(0x40000100);
        GameScreen.setCutscene(false);
    }

    /**
     * Sets up one prompt: the true path (entering state 26) hides the prompt and calls
     * changeState(15), the false path shows it; attr 8195 gets the wanted key and attr 8199 is
     * reset to 0.
     */
    final void startRecover(boolean flag) {
        if(flag) {
            promptActor.removeFlags(0x40000100);
            GameScreen.changeState(15);
        } else
        {
            promptActor.addFlags(0x40000100);
        }
        promptActor.posX = posX;
        promptActor.posY = posY - 16384;
        // With true the choice is always 1 (attack key 0x4000 with prompt state 5); otherwise
        // randomRange(0, 1) can pick 0, the forward key with prompt state 12 or 1 by facing.
        int i = flag ? 1 : GameScreen.randomRange(0, 1);
        promptActor.setState(i != 0 ? 5 : hasFlags(0x80000001) ? 12 : 1);
        setAttr((short)8195, i != 0 ? 0x4000 : dirKeyMask(true));
        setAttr((short)8199, 0);
    }

    /**
     * Advances to the next combo animation and places the player for it; the sequences run 86, 87,
     * 88, 89 and 101, 102, 103, 104.
     */
    final void advanceCombo() {
        timer = 0;
        // The increment is applied at once through setState so the placements below see the new
        // action.
        nextAction++;
        setState(nextAction);
        if(action == 87)
            posX = gapRight(grabTarget);
        else
        if(action == 88)
            posX = gapRight(grabTarget);
        else
        if(action == 89)
            velX = grabTarget.posX - posX - (getAttr((short)8215) << 8) >> 2;
        else
        if(action == 102)
        {
            // Action 102 also ends the tether started at frame 3 of action 101.
            swingTarget = null;
            posX = gapRight(grabTarget);
        } else
        if(action == 103)
        {
            // Action 103 turns the target around before the player is placed at its right gap.
            grabTarget.bounceOff();
            posX = gapRight(grabTarget);
        } else
        if(action == 104)
            posX = gapRight(grabTarget);
        // The last action of either sequence marks attr 8199 as -2 so its end is a success without
        // another prompt.
        if(nextAction == 89 || nextAction == 104)
        {
            setAttr((short)8199, -2);
            promptActor.removeFlags(0x40000100);
        }
    }

    /**
     * State 2 moves forward with bits 1 and 4 while the forward key is held; on release it goes to
     * state 0, or to 18 if the animation had ended once while facingRight was clear.
     */
    final void onJumpInput() {
        GameScreen.resolveCollision(0);
        moveFlags |= 5;
        if(tryAction(isSecondary ? 34 : 1))
            return;
        // Holding forward beside a hazard, as the primary character outside facingRight, goes to
        // state 19.
        if(!isSecondary && !facingRight && hazardFound && GameScreen.isHeld(dirKeyMask(true))) {
            enterState(19);
            return;
        }
        // Flag 0x40010000 remembers that the animation finished at least once; state 2's entry
        // clears it.
        if(hasFlags(0x48000000) && !facingRight)
            addFlags(0x40010000);
        if(!GameScreen.isHeld(dirKeyMask(true))) {
            if(!facingRight && hasFlags(0x40010000)) {
                enterState(18);
                return;
            }
            enterState(0);
            return;
        }
    }

    /**
     * Rope state 10: moveFlags starts at 0 each tick, and the current action decides climbing,
     * swinging, attacks and leaving.
     */
    final void onRopeInput() {
        moveFlags = 0;
        switch(action) {
        case 23:
            // Action 23 climbs without passing the top in attr 8203 and, once finished, goes back
            // to 25 unless key 1 is held; reaching blockedBelow stops vertical speed.
            int i = getAttr((short)8203) << 8;
            if(posY < i)
                posY = i;
            moveFlags = 8;
            if(hasFlags(0x48000000) && !GameScreen.isHeld(1)) {
                nextAction = 25;
                return;
            }
            GameScreen.resolveCollision(0);
            if(blockedBelow) {
                velY = 0;
                return;
            }
            break;

        case 24:
            if(hasFlags(0x48000000)) {
                bounceOff();
                nextAction = 25;
                return;
            }
            break;

        case 25:
            // tryAction(8) tests reach index 3 from the rope.
            if(tryAction(8))
                return;
            // Mask 12 is either horizontal key; action 24 turns around at its end.
            if(GameScreen.isPressed(12)) {
                nextAction = 24;
                return;
            }
            // The backward-grab mask, or a turn request left in 0x40000200, leaps off the rope
            // into a jump with action 11.
            if(GameScreen.isPressed(checkGrab(false)) || hasFlags(0x40000200)) {
                removeFlags(0x40000200);
                bounceOff();
                addFlags(0x40001000);
                addFlags(0x40000400);
                enterState(3);
                nextAction = 11;
                spawnOffsetByAttr(nextAction, (short)-1, (short)8221);
                return;
            }
            // Forward-grab plays action 24 and sets 0x40000200, so the next rest leaps off after
            // the turn.
            if(GameScreen.isPressed(checkGrab(true))) {
                nextAction = 24;
                addFlags(0x40000200);
                return;
            }
            if(GameScreen.isPressed(1)) {
                nextAction = 23;
                removeFlags(0x44000000);
                return;
            }
            // Key 2 descends (action 26) unless tryRetreat already dropped the player.
            if(GameScreen.isPressed(2)) {
                if(tryRetreat())
                    return;
                nextAction = 26;
                removeFlags(0x44000000);
                return;
            }
            // An attack press from the rope plays action 63, whose end returns to 25.
            if(GameScreen.isPressed(16384)) {
                nextAction = 63;
                return;
            }
            break;

        case 26:
            // Action 26 slides down with bit 8 only, spawning a trail every fifth tick on levels 0
            // and 1.
            moveFlags = 8;
            if(timer % 5 == 0 && GameScreen.currentLevel < 2)
                spawnOffset(40, 1, hasFlags(0x80000001), 0, 0);
            if(tryRetreat())
                return;
            if(!GameScreen.isHeld(2))
                nextAction = 25;
            break;

        case 63:
            // Rope attack with random damage.
            tryHit(-1);
            if(hasFlags(0x48000000)) {
                nextAction = 25;
                return;
            }
            break;

        case 64:
            // Action 64 (set by receiveHit from a kind-4 actor) waits for an attack press to hit
            // back for 10.
            if(GameScreen.isPressed(16384)) {
                tryHit(10);
                promptActor.removeFlags(0x40000100);
                nextAction = 66;
            }
            break;

        case 66:
            if(hasFlags(0x48000000)) {
                nextAction = 25;
                return;
            }
            break;
        }
    }

    /**
     * Falls off when no climbable was recorded this tick: state 5 with an effect, returning true;
     * otherwise returns false and leaves the state alone.
     */
    final boolean tryRetreat() {
        if(climbable == null)
        {
            enterState(5);
            spawnOffsetByAttr(15, (short)8214, (short)8221);
            return true;
        }
        return false;
    }

    /**
     * State 19 (by a hazard): a ladder snaps the player to it (state 6), blockedBelow falls (state
     * 5), and the animation's end goes to state 9 with action 21.
     */
    final void onHurtInput() {
        GameScreen.resolveCollision(0);
        if(ladderFoundFlag)
        {
            posX = ladderX;
            posY = ladderY;
            enterState(6);
            return;
        }
        if(blockedBelow)
        {
            addFlags(0x40000400);
            enterState(5);
            spawnOffsetByAttr(15, (short)8214, (short)-1);
            return;
        }
        if(hasFlags(0x48000000))
        {
            enterState(9);
            nextAction = 21;
        }
    }

    /**
     * Held state 11: a hook takes over, the first 12 ticks allow a reach-index-4 move without the
     * attack key, and releasing the held keys or finishing the animation falls.
     */
    final void onLandInput() {
        if(hookActor != null) {
            enterState(25);
            return;
        }
        // Attr 8197 records how long the state has run.
        setAttr((short)8197, timer);
        addFlags(0x40004000);
        // Flag 0x40004000 makes tryAction start the move without an attack press and is removed
        // straight after.
        if(timer < 12 && tryAction(16))
            return;
        removeFlags(0x40004000);
        if(timer >= 12)
            promptActor.removeFlags(0x40000100);
        // resolveFall changes state when a climbable, landing or fall applies.
        if(resolveFall())
            return;
        if(!GameScreen.isHeld(1 | checkGrab(true)) || hasFlags(0x48000000)) {
            // velX is halved in place and saved; the fall keeps it and any downward velY, since
            // enterState and setState may change them.
            int i = velX >>= 1;
            int j = velY > 0 ? velY : 0;
            enterState(5);
            moveFlags |= 8;
            setState(nextAction);
            velX = i;
            velY = j;
        }
    }

    /**
     * Returns true after entering state 27 (fixed climbable), 21 (landing, when the ramp is left
     * with ceilingHit) or 5 (falling); returns false while still on the ramp without ceilingHit.
     */
    final boolean resolveFall() {
        GameScreen.resolveCollision(0);
        if(climbable != null && climbable.action == 2) {
            posX = climbable.posX;
            posY = climbable.posY;
            enterState(27);
        } else
        if(rampFound && !blockedBelow && !supportBelow) {
            if(!ceilingHit)
                return false;
            enterState(21);
            spawnOffsetByAttr(nextAction, (short)-1, (short)8223);
        } else {
            enterState(5);
        }
        return true;
    }

    /**
     * Strike state 15: applies hits each tick, reacts to a blocked kind-2 actor and to player
     * input, and when the animation ends chains into combos or grabs by target kind, else returns
     * to state 1.
     */
    final void onStrikeInput() {
        // The strike only considers the per-tick actor on the facing side.
        Actor actor = hasFlags(0x80000001) ? leftActor : rightActor;
        moveFlags |= 1;
        // A landed hit sets 0x40080000, which gates the grab choices below.
        if(tryHit(-1)) {
            addFlags(0x40080000);
        } else
        if(pushDirection == -1 && actor != null && actor.kind == 2) {
            // When this actor's pushDirection is -1 and the facing actor is of kind 2, action 31
            // plays instead.
            nextAction = 31;
            return;
        }
        // For the primary character facing an actor, the actor's action 21 or early action 12
        // (before frame 5) gives state 30; key 1 guards and a backward grab or tap jumps away.
        if(!isSecondary && actor != null) {
            if(actor.action == 21 || actor.action == 12 && actor.frameIndex < 5) {
                enterState(30);
                return;
            }
            if(GameScreen.isPressed(1)) {
                enterState(12);
                return;
            }
            if(GameScreen.isPressed(checkGrab(false)) || GameScreen.justTapped(dirKeyMask(false))) {
                enterState(3);
                return;
            }
        }
        // A buffered attack (0x40800000) with a living target continues the combo; every other
        // outcome ends in state 1 with an effect and resetInput.
        if(hasFlags(0x48000000)) {
            comboCheck: {
                if(hasFlags(0x40800000) && actor != null && actor.health > 0) {
                    if(!isSecondary) {
                        // After 94 the primary character plays 95 and queues nothing new beyond
                        // it: queueAttack(95) just reopens the window.
                        if(action == 94) {
                            nextAction = action + 1;
                            queueAttack(nextAction);
                        } else {
                            // After a hit, kind 1 is grabbed for action 96 (target phase 12), kind
                            // 3 for 97 (phase 27), kind 2 continues 117 to 118 to 119, and kind 52
                            // only gets 97.
                            if(hasFlags(0x40080000)) {
                                int grabPhase = -1;
                                if(actor.kind == 1) {
                                    nextAction = 96;
                                    grabPhase = 12;
                                } else
                                if(actor.kind == 3) {
                                    nextAction = 97;
                                    grabPhase = 27;
                                } else
                                if(actor.kind == 2) {
                                    if(action == 117) {
                                        nextAction = action + 1;
                                        queueAttack(119);
                                        actor.setState(35);
                                        break comboCheck;
                                    }
                                    if(action == 118) {
                                        nextAction = action + 1;
                                        actor.nextAction = 36;
                                        actor.setSubAction(27);
                                        break comboCheck;
                                    }
                                } else
                                if(actor.kind == 52) {
                                    nextAction = 97;
                                    break comboCheck;
                                }
                                // A grab stores the target, hides its prompt flag, enters state
                                // 31, shows message 76 and sends the target to subAction 27 with
                                // its own phase.
                                if(grabPhase >= 0) {
                                    grabTarget = actor;
                                    grabTarget.removeFlags(0x40000100);
                                    enterState(31);
                                    GameScreen.showMessageIndex(76);
                                    grabTarget.nextAction = grabPhase;
                                    grabTarget.setSubAction(27);
                                    grabTarget.addFlags(0x44000000);
                                    break comboCheck;
                                }
                            }
                            // Against kind 33 the chain is 95, 117, 118, 119; this branch compares
                            // nextAction, which still equals action unless changed above.
                            if(actor.kind == 33) {
                                if(action == 95) {
                                    nextAction = 117;
                                    queueAttack(118);
                                } else
                                if(nextAction == 117) {
                                    nextAction = 118;
                                    queueAttack(119);
                                } else
                                if(nextAction == 118) {
                                    nextAction = 119;
                                } else {
                                    enterState(1);
                                    spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                                    GameScreen.resetInput();
                                }
                            } else {
                                enterState(1);
                                spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                                GameScreen.resetInput();
                            }
                        }
                    } else
                    if(hasFlags(0x40080000)) {
                        // The secondary character chains 98 to 99 and, after a hit, grabs kinds 1
                        // and 2 (action 100), finishes or clamps kind 3 by health, and uses 106 on
                        // kind 52.
                        if(action == 98) {
                            nextAction = action + 1;
                            queueAttack(nextAction);
                        } else
                        if(hasFlags(0x40080000)) {
                            if(actor.kind == 1 || actor.kind == 2) {
                                int grabPhase;
                                if(actor.kind == 2) {
                                    grabPhase = 39;
                                } else {
                                    grabPhase = 26;
                                }
                                nextAction = 100;
                                GameScreen.showMessageIndex(77);
                                grabTarget = actor;
                                grabTarget.removeFlags(0x40000100);
                                enterState(31);
                                grabTarget.nextAction = grabPhase;
                                grabTarget.setSubAction(27);
                                grabTarget.addFlags(0x44000000);
                            } else
                            if(actor.kind == 3) {
                                grabTarget = actor;
                                grabTarget.removeFlags(0x40000100);
                                // Below 20 health a kind-3 target enters the prompt sequence at
                                // action 101 (state 26); otherwise the player plays 106 while the
                                // target takes phase 29.
                                if(actor.health < 20) {
                                    nextAction = 101;
                                    grabTarget.setAttr((short)8196, 7);
                                    grabTarget.setSubAction(12);
                                    enterState(26);
                                } else {
                                    nextAction = 106;
                                    moveFlags &= ~4;
                                    grabTarget.nextAction = 29;
                                    grabTarget.setSubAction(27);
                                }
                            } else
                            if(actor.kind == 52) {
                                nextAction = 106;
                            } else {
                                enterState(1);
                                spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                                GameScreen.resetInput();
                            }
                        } else {
                            enterState(1);
                            spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                            GameScreen.resetInput();
                        }
                    } else {
                        enterState(1);
                        spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                        GameScreen.resetInput();
                    }
                } else {
                    enterState(1);
                    spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                    GameScreen.resetInput();
                }
            }
            // Both the hit flag and the buffered press are consumed once the animation has ended.
            removeFlags(0x40080000);
            removeFlags(0x40800000);
        }
    }

    /**
     * Hits at most one actor: the left one is tested before the right, each needing its hurt box
     * (bounds 1) to overlap this actor's attack box (bounds 2) and, for kinds with bit 8 in
     * spriteFlags, a clear line; returns what receiveHit returned.
     */
    final boolean tryHit(int i) {
        // Negative damage is replaced by GameScreen.randomRange(2, 9).
        if(i < 0)
            i = GameScreen.randomRange(2, 9);
        copyBounds(2, rectA);
        if(leftActor != null) {
            leftActor.copyBounds(1, rectB);
            // The line of sight runs from the target's point raised by its attr 8221 to this
            // actor's position.
            if(GameScreen.rectsOverlap(rectA, rectB) && (0 == (8 & GameScreen.spriteFlags[leftActor.kind]) || GameScreen.lineClear(leftActor.posX >> 8, (leftActor.posY >> 8) + leftActor.getAttr((short)8221), posX >> 8, posY >> 8))) {
                lastHitActor = leftActor;
                return leftActor.receiveHit(this, i);
            }
        }
        if(rightActor != null) {
            rightActor.copyBounds(1, rectB);
            if(GameScreen.rectsOverlap(rectA, rectB) && (0 == (8 & GameScreen.spriteFlags[rightActor.kind]) || GameScreen.lineClear(rightActor.posX >> 8, (rightActor.posY >> 8) + rightActor.getAttr((short)8221), posX >> 8, posY >> 8))) {
                lastHitActor = rightActor;
                return rightActor.receiveHit(this, i);
            }
        }
        return false;
    }

    /**
     * Hook state 25: swinging (actions 23, 25, 26), hanging (53), launching (54) and a dash
     * variant (62), with the timer kept between 0 and 9.
     */
    final void onDashInput() {
        timer %= 10;
        switch(action) {
        case 23:
        case 25:
        case 26:
            GameScreen.resolveCollision(0);
            // While swinging, ceilingHit ends the swing in state 0, and reach index 3 can start a
            // grab.
            if(ceilingHit) {
                swingTarget = null;
                enterState(0);
                return;
            }
            if(tryAction(8)) {
                swingTarget = null;
                return;
            }
            if(GameScreen.isHeld(1)) {
                nextAction = 23;
                // Holding key 1 climbs, and once the player is no lower than the swing target, it
                // becomes the hook again.
                if(posY <= swingTarget.posY) {
                    hookActor = swingTarget;
                    swingTarget = null;
                    enterState(25);
                    return;
                }
                break;
            }
            if(GameScreen.isHeld(2)) {
                nextAction = 26;
                return;
            }
            nextAction = 25;
            break;

        case 53:
            tryHit(99);
            removeFlags(0x40040000);
            // With a fixed-direction hook the launch starts at timer 1 unless a turn is pending;
            // with flag 0x40002000 the hooked actor also gets state 12.
            if(hookFixedFacing) {
                if(timer == 1 && !hasFlags(0x40000200)) {
                    addFlags(0x40020000);
                    setAttr((short)8195, 1);
                    if(hasFlags(0x40002000)) {
                        Actor actor;
                        (actor = GameScreen.actors[GameScreen.entitySlots[getAttr((short)8205)]]).addFlags(0x44000000);
                        actor.setState(12);
                    }
                }
            } else {
                // On other hooks the mask 97 press is stored (as GameScreen.keyPressedNow) for the
                // launch direction, and either horizontal key asks for a turn.
                if(GameScreen.isPressed(97)) {
                    setAttr((short)8195, GameScreen.keyPressedNow);
                    addFlags(0x40020000);
                }
                if(GameScreen.isPressed(12))
                    addFlags(0x40000200);
            }
            if(hasFlags(0x40020000)) {
                // At timer 3 with 0x40002000 the launch becomes action 62 and the timer restarts.
                if(timer == 3 && hasFlags(0x40002000)) {
                    timer = 0;
                    removeFlags(0x44000000);
                    nextAction = 62;
                }
                // At timer 4 the launch becomes action 54: a stored value of 1 means the facing
                // direction (32 when flag 0x80000001 is set, else 64), the player turns if needed
                // and moves 24 pixels that way; 32 moves posX by -6144.
                if(timer == 4) {
                    removeFlags(0x44000000);
                    nextAction = 54;
                    timer = 0;
                    short word0;
                    if((word0 = getAttr((short)8195)) == 1)
                        word0 = hasFlags(0x80000001) ? (short)32 : (short)64;
                    if(word0 == 32 != hasFlags(0x80000001))
                        bounceOff();
                    posX += (word0 == 32 ? -24 : 24) << 8;
                    addFlags(0x40000400);
                }
            }
            // At timer 6 a pending turn flips the player and restarts action 53 six frames in,
            // with 0x40040000 so updateLogic does not reset the animation.
            if(timer == 6 && hasFlags(0x40000200)) {
                removeFlags(0x40000200);
                bounceOff();
                setState(53);
                for(int i = 0; i < 6; i++)
                    updateAnimation();
                addFlags(0x40040000);
            }
            // Key 2 hangs from the hook when its attr 16397 is 1; otherwise the player drops into
            // state 5, lowered by 16 minus attr 8221 pixels.
            if(GameScreen.isPressed(2)) {
                if(hookActor.getAttr((short)16397) == 1) {
                    swingTarget = hookActor;
                    posY = swingTarget.posY;
                    nextAction = 26;
                    return;
                }
                removeFlags(0x40040000);
                enterState(5);
                setState(15);
                posY += (16 - getAttr((short)8221)) << 8;
                return;
            }
            break;

        case 54:
            // The secondary character can attack a target during the launch; when it ends, the
            // player falls with bits 1 and 8 and action 16.
            if((timer <= 4 || !checkRetreatOrAttack()) && isSecondary && GameScreen.isPressed(16384))
                tryAttackTarget(null);
            if(hasFlags(0x48000000)) {
                enterState(5);
                moveFlags |= 9;
                nextAction = 16;
                spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                return;
            }
            break;

        case 62:
            // After timer 3 the dash variant yields to any airborne transition.
            if(timer > 3 && checkRetreatOrAttack())
                return;
            if(isSecondary && GameScreen.isPressed(16384) && tryAttackTarget(null))
                return;
            break;
        }
    }

    /**
     * State 3 (jumping): actions 6 and 7 take off, 8 to 11 and 132 fly, and 58 is the facingRight
     * variant.
     */
    final void onFallInput() {
        switch(action) {
        // Action 6 with a buffered attack plays the queued attack in state 8; otherwise it shares
        // action 7's checks.
        case 6:
            if(hasFlags(0x40800000)) {
                enterState(8);
                return;
            }
            // fall through

        case 7:
            GameScreen.resolveCollision(0);
            if(ladderFoundFlag) {
                posX = ladderX;
                posY = ladderY;
                enterState(6);
                return;
            }
            if(hasFlags(0x48000000)) {
                // At the end of take-off, 6 becomes 8 and 7 becomes 9, airborne with bit 1.
                nextAction = action == 6 ? 8 : 9;
                moveFlags |= 1;
                timer = 0;
                wasJumping = true;
                return;
            }
            break;

        // In flight the primary character can grab a ramp while holding (velY not downward) and
        // can request a ledge grab with mask 97, which checkRetreatOrAttack then reads.
        case 8:
        case 9:
        case 10:
        case 11:
        case 132:
            wasJumping = true;
            if(checkRetreatOrAttack())
                return;
            if(!isSecondary) {
                if(GameScreen.isHeld(1 | checkGrab(true)) && rampFound && velY <= 0) {
                    enterState(11);
                    return;
                }
                if(GameScreen.isPressed(97)) {
                    addFlags(0x41000000);
                    return;
                }
                break;
            }
            // The secondary character's attack in flight tries to dash to a target.
            if(GameScreen.isPressed(16384)) {
                tryAttackTarget(null);
                return;
            }
            break;

        case 58:
            // Only action 58 reaches this case, so bit 2 is always the one added.
            if(action == 58)
                moveFlags |= 2;
            else
                moveFlags |= 1;
            if(hasFlags(0x48000000)) {
                GameScreen.resolveCollision(0);
                if(ceilingHit) {
                    enterState(1);
                    return;
                }
                facingRight = false;
                enterState(5);
                spawnOffsetByAttr(15, (short)8214, (short)-1);
            }
            break;
        }
    }

    /**
     * Looks for a kind-25 actor: -1 when none, -2 after hooking onto a close one (state 25
     * entered), its pixel x when close, facing the same way and ahead, and -3 when it is within 80
     * pixels ahead but not close.
     */
    final int findNearestFoe() {
        Actor actor;
        if((actor = findNearestActor(25, 0, 176, 0, -1)) != null) {
            int dx = Math.abs(actor.posX - posX);
            int dy = Math.abs(actor.posY - posY);
            // Close means less than 32 pixels (8192) across and 96 pixels (24576) vertically.
            if(dx < 8192 && dy < 24576) {
                // A close actor with flag 0x80000008 is grabbed as a hook at once.
                if(actor.hasFlags(0x80000008)) {
                    hookActor = actor;
                    enterState(25);
                    return -2;
                }
                if(actor.facingSign() == facingSign() && isAhead(actor))
                    return actor.posX >> 8;
            } else
            if(hasFlags(0x80000001) == actor.posX < posX && dx < 20480 && dy < 20480) {
                // The mirror flag must match the foe's side (set when it lies at lower x), within
                // 80 pixels on both axes.
                return -3;
            }
        }
        return -1;
    }

    /**
     * State 18: during action 39 the player may stop at a pit, jump (or use a hazard), enter state
     * 4 with action 20, attack, or turn, and returns to state 0 when the animation ends.
     */
    final void onSpecialInput() {
        GameScreen.resolveCollision(0);
        moveFlags |= 1;
        if(tryAction(isSecondary ? 34 : 1))
            return;
        if(action == 39)
        {
            // Horizontal motion stops at a pit unless edgeAhead.
            if(velX != 0 && pitNear && !edgeAhead)
                velX = 0;
            if(GameScreen.isPressed(checkGrab(true) | 1))
            {
                if(!isSecondary && !facingRight && hazardFound)
                {
                    enterState(19);
                    return;
                }
                addFlags(0x40001000);
                enterState(3);
                nextAction = 10;
                moveFlags |= 1;
                return;
            }
            if(GameScreen.isPressed(2))
            {
                enterState(4);
                nextAction = 20;
                return;
            }
            if(GameScreen.isPressed(16384))
            {
                if(!isSecondary || !tryEscape())
                    enterState(15);
            } else
            if(hasFlags(0x48000000))
                enterState(0);
            if(GameScreen.isHeld(dirKeyMask(false)))
                addFlags(0x40000200);
            // A backward press held earlier in the animation turns the player at timer 3 and
            // starts state 2.
            if(timer == 3 && hasFlags(0x40000200))
            {
                bounceOff();
                enterState(2);
            }
        }
    }

    /**
     * Moves the chase point from the player's hand toward swingTarget by 30 pixels (7680) per
     * call; once within one step, or when forced, it starts state 24 with a 20-pixel (5120)
     * velocity and stores the travel ticks in attr 8198.
     */
    final void beginDash(boolean force) {
        if(hasFlags(0x48000000) || force)
        {
            int anchorX = swingTarget.posX;
            int anchorY = swingTarget.posY;
            int fromX = posX;
            // The start point is raised by attr 8217 pixels from posY.
            int fromY = posY + (getAttr((short)8217) << 8);
            // The -1 values left by tryAttackTarget make the first call seed the chase point at
            // the start.
            if(chaseX <= 0 && chaseY <= 0)
            {
                chaseX = fromX;
                chaseY = fromY;
            }
            int dx = anchorX - fromX;
            int dy = anchorY - fromY;
            // cosTimes and sinTimes scale 7680 and 5120 by the angle from GameScreen.angleOf,
            // giving per-tick steps in fixed point.
            int angle = GameScreen.angleOf(dx, dy);
            int stepX = GameScreen.cosTimes(7680, angle);
            int stepY = GameScreen.sinTimes(7680, angle);
            // The chase ends when one step covers the remaining distance on either axis, then
            // resets to 0 so tryAttackNearby switches to the target's own points.
            if(Math.abs(stepX) >= Math.abs(chaseX - anchorX) || Math.abs(stepY) >= Math.abs(chaseY - anchorY) || force)
            {
                chaseX = 0;
                chaseY = 0;
                enterState(24);
                // The player turns when the mirror flag does not match the direction of dx.
                if(hasFlags(0x80000001) != dx < 0)
                    bounceOff();
                velX = GameScreen.cosTimes(5120, angle);
                velY = GameScreen.sinTimes(5120, angle);
                // Travel time uses the larger speed component: a target 100 pixels straight ahead
                // (dx 25600, velX 5120) gives 5 ticks.
                setAttr((short)8198, Math.abs(velX) > Math.abs(velY) ? dx / velX : dy / velY);
                return;
            }
            chaseX += stepX;
            chaseY += stepY;
        }
    }

    /**
     * Secondary attack: a kind-29 actor ahead within 64 pixels across and 1 to 159 pixels above is
     * grabbed (state 29); otherwise the closest kind-25 target is used unless the actor ahead is
     * nearer.
     */
    final boolean tryEscape()
    {
        Actor actor = findClosestTarget();
        Actor actor1;
        // The actor on the facing side from this tick is checked first.
        if((actor1 = (hasFlags(0x80000001) ? leftActor : rightActor)) != null)
        {
            if(actor1.kind == 29)
            {
                int i = posX - actor1.posX >> 8;
                int j = posY - actor1.posY >> 8;
                if(i < 0)
                    i = -i;
                // j counts pixels the player is below the actor, so only actors above the player
                // qualify.
                if(i < 64 && j > 0 && j < 160)
                {
                    swingTarget = actor1;
                    swingTarget.addFlags(0x40000100);
                    if(swingTarget.action == 14)
                        swingTarget.setState(14);
                    else
                        swingTarget.setState(16);
                    enterState(29);
                    return true;
                }
            } else
            if(actor != null && GameScreen.approxLength(posX - actor1.posX, posY - actor1.posY) < GameScreen.approxLength(posX - actor.posX, posY - actor.posY))
                return false;
        }
        // Without a kind-25 target, nothing happens and false is returned.
        if(actor == null)
            return false;
        else
            return tryAttackTarget(actor);
    }

    /**
     * Turns GameScreen.angleOf's 256-step angle into 360 steps counted the opposite way: a value
     * of 64 gives 270.
     */
    final int angleTo(int i, int j)
    {
        return 360 - (360 * GameScreen.angleOf(i, j)) / 256;
    }

    /**
     * Chooses the dash animation from the angle toward swingTarget, measured as if facing +x:
     * under 10 pixels below it gives 46, above 300 gives 47, then 290, 280, 270 and 260 steps give
     * 46 down to 43, and anything lower gives 42; 285 gives 45.
     */
    final int pickAnimIndex() {
        int i = posX - swingTarget.posX >> 8;
        int j;
        if((j = posY - swingTarget.posY >> 8) < 10)
            return 46;
        if(hasFlags(0x80000001))
            i = -i;
        if((j = angleTo(i, j)) > 300)
            return 47;
        if(j > 290)
            return 46;
        if(j > 280)
            return 45;
        if(j > 270)
            return 44;
        if(j > 260)
            return 43;
        return 42;
    }

    /**
     * Turns toward swingTarget, since the argument is the target's x minus this x, and returns
     * dash animation 50.
     */
    final int dashAway()
    {
        setFacingDir(-(posX - swingTarget.posX >> 8));
        return 50;
    }

    /**
     * Starts a dash (state 23) to the given actor, or the closest kind-25 target when null, only
     * with a clear line of sight; the chase point is reset to -1 for beginDash to seed.
     */
    final boolean tryAttackTarget(Actor actor) {
        if(actor == null)
            actor = findClosestTarget();
        if(actor == null)
            return false;
        if(!GameScreen.lineClear(actor.posX >> 8, actor.posY >> 8, posX >> 8, posY >> 8))
            return false;
        setFacingDir(actor.posX - posX);
        chaseX = -1;
        chaseY = -1;
        swingTarget = actor;
        enterState(23);
        return true;
    }

    /**
     * Scans the active actor list for the nearest kind-25 actor within a box: 112 pixels each way
     * in the air, or on the ground 156 pixels across and only above the player.
     */
    final Actor findClosestTarget() {
        Actor closest = null;
        int bestDistance = Integer.MAX_VALUE;
        int range = wasJumping ? 112 : 156;
        // On the ground below is 0, so a target 80 pixels above at dx 50 qualifies and one 10
        // pixels below does not.
        int below = wasJumping ? range : 0;
        // The hook exclusion holds only while airborne; landing clears it.
        excludedTargetId = wasJumping ? excludedTargetId : -1;
        for(int slot = GameScreen.firstActive; slot >= 0; slot = GameScreen.nextActor[slot]) {
            Actor actor;
            if((actor = GameScreen.actors[slot]).kind == 25 && actor.attrSlot != excludedTargetId) {
                int dx = actor.posX - posX >> 8;
                int dy = actor.posY - posY >> 8;
                int distance;
                // Distance is ranked with GameScreen.approxLength, so the first of equal distances
                // wins.
                if(dx > -range && dx < range && dy > -range && dy < below && (distance = GameScreen.approxLength(dx, dy)) < bestDistance) {
                    closest = actor;
                    bestDistance = distance;
                }
            }
        }
        return closest;
    }

    /**
     * Fallback for tryAction: in states 0 and 1 only, returns the contact in front if it is in
     * subAction 27.
     */
    final Actor findTargetOfState() {
        if(subAction != 0 && subAction != 1)
            return null;
        Actor actor;
        if((actor = (hasFlags(0x80000001) ? leftContact : rightContact)) != null && actor.subAction == 27)
            return actor;
        else
            return null;
    }

    /**
     * Forward key is 8 and backward 4 while the mirror flag is clear; the flag swaps them.
     */
    final int dirKeyMask(boolean right)
    {
        return right ^ hasFlags(0x80000001) ? 8 : 4;
    }

    /**
     * Forward mask is 64 and backward 32 while the mirror flag is clear, swapped when it is set.
     */
    final int checkGrab(boolean right)
    {
        return right != hasFlags(0x80000001) ? 64 : 32;
    }

    /**
     * Always returns true except when, with 0x40008000 set and neither key 1 nor 2 pressed, the
     * tile 2 pixels ahead and 2 below has flags of 10 or more; then it drops (state 5) or starts
     * action 18 in state 7.
     */
    final boolean tryPickup() {
        if(hasFlags(0x40008000) && !GameScreen.isPressed(1))
        {
            if(!GameScreen.isPressed(2) && tileFlagsAt(((posX >> 8) + (hasFlags(0x80000001) ? -2 : 2)) / 16, ((posY >> 8) + 2) / 16) >= 10)
                return false;
            enterState(5);
            // Snaps to a 16-pixel boundary 64 pixels lower: pixel y 100 gives (164 / 16) * 16 =
            // 160.
            posY = ((posY >> 8) + 64) / 16 * 16 << 8;
            spawnOffsetByAttr(15, (short)8214, (short)-1);
            return true;
        }
        setAttr((short)8193, 18);
        enterState(7);
        return true;
    }

    /**
     * Checks the airborne transitions in priority order (reach index 2 without an attack press,
     * climbables, hooks, blockedAhead death, ladders, ledges, landings) and returns true once one
     * took effect.
     */
    final boolean checkRetreatOrAttack() {
        // Flag 0x40004000 lets tryAction act without the attack key and is removed when no move
        // started.
        addFlags(0x40004000);
        if(tryAction(4))
            return true;
        removeFlags(0x40004000);
        // Any recorded climbable returns true, even when the re-grab guards below prevent a grab.
        if(climbable != null)
        {
            // The guards refuse the object that was just left until 3 ticks have passed in the new
            // state.
            if(climbable.action == 0 && (previousState != 33 || timer > 3))
            {
                posY = climbable.posY;
                GameScreen.readActorRect(climbable.attrSlot, rectA);
                setAttr((short)8203, rectA[0]);
                setAttr((short)8204, rectA[2]);
                setAttr((short)8206, climbable.posY >> 8);
                if(posX < rectA[0] << 8)
                    posX = rectA[0] << 8;
                else
                if(posX > rectA[2] << 8)
                    posX = rectA[2] << 8;
                enterState(33);
            } else
            if(climbable.action == 2 && (previousState != 27 || timer > 3))
            {
                // A fixed climbable also gives the player its facing.
                posX = climbable.posX;
                posY = climbable.posY;
                setFacingDir(climbable.facingSign());
                enterState(27);
            } else
            if(climbable.action == 1 && (previousState != 10 || timer > 3))
            {
                // On a rope the player may not be above its attr 16391.
                posX = climbable.posX;
                enterState(10);
                int i = climbable.getAttr((short)16391) << 8;
                if(posY < i)
                    posY = i;
            }
            return true;
        }
        // While dashing (state 24) only the dash's own target counts as a hook.
        if(hookActor != null && (subAction != 24 || hookActor == swingTarget))
        {
            enterState(25);
            return true;
        }
        GameScreen.resolveCollision(0);
        if(blockedAhead)
        {
            receiveHit(this, health);
            nextAction = 41;
            return true;
        }
        // A ladder can be taken when falling slower than 32 pixels per tick, and not in the first
        // 5 ticks after leaving state 6.
        if(ladderFoundFlag && (previousState != 6 || timer > 5) && velY < 8192)
        {
            promptActor.removeFlags(0x40000100);
            posX = ladderX;
            posY = ladderY;
            enterState(6);
            return true;
        }
        if(blockedLeft)
        {
            velX = 0;
            // Ledge grab needs the primary character, speed below 32 pixels per tick, take-off
            // motion (0x40000400), a held-request key or flag 0x41000000, and pitDrop.
            if(!isSecondary && velY < 8192 && hasFlags(0x40000400) && (GameScreen.isPressed(1 | checkGrab(false)) || hasFlags(0x41000000)) && pitDrop)
            {
                enterState(9);
                spawnOffsetByAttr(22, (short)8214, (short)-1);
                return true;
            }
        }
        // An airborne landing climbs a reachable slope edge (state 7) or lands (state 21), which
        // measures fall damage.
        if(wasJumping && ceilingHit)
        {
            if(slopeFound && (!supportBelow && !edgeAhead || !pitNear) && velY < 8192)
            {
                posX = targetX;
                posY = targetY;
                setFacingDir(climbDir);
                setAttr((short)8193, 19);
                enterState(7);
                removeFlags(0x40008000);
            } else
            {
                enterState(21);
            }
            return true;
        }
        // Upward speed is cancelled when collision reports blockedBelow.
        if(blockedBelow && velY < 0)
            velY = 0;
        return false;
    }

    /**
     * State 6: tryPickup runs every tick, and when it refuses, mask 97 starts the ledge state 9.
     */
    final void onFinishInput() {
        if(!tryPickup()) {
            if(GameScreen.isPressed(97))
            {
                cameraDefaults = 1549;
                enterState(9);
                spawnOffsetByAttr(21, (short)-1, (short)8223);
                addFlags(0x40000100);
            }
        } else {
            removeFlags(0x40008000);
        }
    }

    /**
     * Applies damage and picks the reaction; pushDirection is 1 by default and -1 for refused
     * hits, guard blocks and death animation 41; returns true when damage over 0 was applied.
     */
    final boolean receiveHit(Actor actor, int i) {
        pushDirection = 1;
        if(health <= 0)
        {
            pushDirection = -1;
            return false;
        }
        // During prompt sequences (states 17 and 26) only the grab target can hit.
        if((subAction == 17 || subAction == 26) && actor != grabTarget)
        {
            pushDirection = -1;
            return false;
        }
        boolean flag = false;
        if(actor.kind != 28)
        {
            // Guarding against an attacker ahead blocks: kind 3 still deals 2 but never the last
            // point (health 2 takes 1), others deal nothing.
            if(subAction == 12)
            {
                if(isAhead(actor))
                {
                    if(actor.kind == 3)
                    {
                        i = 2;
                        if(i >= health)
                            i = health - 1;
                    } else
                    {
                        i = 0;
                    }
                    GameScreen.playMusic(9);
                    setState(isSecondary ? 124 : 31);
                    addFlags(0x44000000);
                    spawnOffset(14, 18, !hasFlags(0x80000001), 0, -9728);
                    flag = true;
                    pushDirection = -1;
                }
            } else
            if(invulnTimer > 0 && actor != this)
                return false;
        }
        // Guard blocks, landing state 21 and action 120 keep their own animation after damage.
        if(subAction == 21)
            flag = true;
        else
        if(action == 120)
            flag = true;
        if(actor != this)
            turnToward(actor);
        // A kind-16 attacker also snaps the player to its right gap.
        if(actor.kind == 16)
        {
            loadFrame();
            posX = gapRight(actor);
        }
        // Damage gives 15 ticks of immunity, never drops health below 0, and marks the HUD for
        // update.
        if(i > 0)
        {
            invulnTimer = 15;
            health -= i;
            if(health < 0)
                health = 0;
            GameScreen.hudDirty = true;
            GameScreen.hudActor.addFlags(0x40004000);
        }
        nextAction = action;
        if(health > 0)
        {
            if(flag)
                return i > 0;
            // On a rope the reaction is 72, except that a kind-4 attacker in action 17 starts the
            // counter action 64.
            if(subAction == 10)
            {
                if(actor.kind == 4)
                {
                    if(action == 64)
                    {
                        removeFlags(0x44000000);
                        return true;
                    }
                    if(actor.action == 17)
                    {
                        moveFlags &= ~8;
                        removeFlags(0x44000000);
                        setState(64);
                        return true;
                    }
                    nextAction = 72;
                } else
                {
                    nextAction = 72;
                }
            } else
            if(subAction == 26 || subAction == 40)
                nextAction = 60;
            else
            if(subAction == 33)
            {
                // On a bar the reaction is 70 without bit 2.
                moveFlags &= ~2;
                nextAction = 70;
            } else
            if(subAction == 4)
                nextAction = 38;
            else
            if(wasJumping)
                nextAction = 37;
            else
            {
                // Grounded reactions are 35, except 36 for the primary character in facingRight
                // mode, with bit 4 added.
                nextAction = (!facingRight | isSecondary ? 35 : 36);
                moveFlags |= 4;
            }
        } else
        {
            // Deaths play 122 in state 36 or against kind 48, 71 on ropes and bars, else 41.
            if(subAction == 36)
                nextAction = 122;
            else
            if(actor.kind == 48)
                nextAction = 122;
            else
            if(subAction == 10)
                nextAction = 71;
            else
            if(subAction == 33)
                nextAction = 71;
            else
            {
                nextAction = 41;
                pushDirection = -1;
            }
            GameScreen.playMusic(1);
            addFlags(0x42000000);
        }
        // A dead player's animation is applied through spawnOffsetByAttr instead of setState.
        if(health <= 0)
            spawnOffsetByAttr(nextAction, (short)-1, (short)8223);
        else
            setState(nextAction);
        swingTarget = null;
        // enterState(16) clears wasJumping, so it is saved here and restored afterwards.
        boolean jumping = wasJumping;
        enterState(16);
        wasJumping = jumping;
        GameScreen.worldVisible = true;
        return i > 0;
    }

    /**
     * State 16, entered after every hit: reactions return to states 0, 4, 33 or 10 when they end;
     * airborne reaction 37 lands or dies on ceilingHit; other actions are death poses that freeze
     * the player.
     */
    final void onCounterInput() {
        moveFlags |= 2;
        boolean flag = hasFlags(0x48000000);
        switch(action) {
        // Action 60 also adds bit 4 and then shares the end check of 35 and 36.
        case 60:
            moveFlags |= 4;
            // fall through

        case 35:
        case 36:
            if(flag) {
                enterState(0);
                return;
            }
            break;

        case 37:
            GameScreen.resolveCollision(0);
            if(ceilingHit)
            {
                if(health > 0) {
                    enterState(21);
                    return;
                }
                nextAction = 41;
                pushDirection = -1;
                return;
            }
            // After 4 ticks a living player can recover in the air through checkRetreatOrAttack.
            if(health > 0 && timer > 4 && checkRetreatOrAttack())
                return;
            break;

        case 38:
            if(flag) {
                enterState(4);
                return;
            }
            break;

        case 70:
            if(hasFlags(0x48000000)) {
                enterState(33);
                return;
            }
            break;

        case 72:
            if(hasFlags(0x48000000)) {
                enterState(10);
                return;
            }
            break;

        // Death poses stop horizontal motion, stop falling on ceilingHit, and hold the horizontal
        // camera; 30 ticks in, once the animation has ended, changeState(24) runs.
        default:
            accelX = 0;
            velX = 0;
            if(velY > 0)
            {
                GameScreen.resolveCollision(0);
                if(ceilingHit)
                {
                    velY = 0;
                    accelY = 0;
                    nextAction = 41;
                }
            }
            if(flag && timer == 30)
                GameScreen.changeState(24);
            cameraOverride |= 0x3000000;
            break;
        }
    }

    /**
     * State 17 runs the grab moves started in enterState(17); each action waits for a timer,
     * frame, overlap or its end, then deals 99 damage or moves on, and mash actions 82 and 91
     * count attack presses.
     */
    final void onPostHitInput() {
        boolean flag = hasFlags(0x48000000);
        switch(action) {
        case 42:
            // After the 5 travel ticks the player lands on swingTarget, plays 85 and sends the
            // grab target to subAction 12 with attr 8196 = 3.
            if(timer >= getAttr((short)8198)) {
                posX = swingTarget.posX;
                posY = swingTarget.posY;
                swingTarget = null;
                nextAction = 85;
                setState(nextAction);
                grabTarget.bounceOff();
                grabTarget.setAttr((short)8196, 3);
                grabTarget.setSubAction(12);
                return;
            }
            break;

        case 74:
            // After 4 ticks (12 with scriptFlag) the jump lands; a kind-3 target reuses action
            // 81's code, marked as finished.
            if(timer >= (GameScreen.scriptFlag ? 12 : 4)) {
                if(grabTarget.kind == 3) {
                    addFlags(0x48000000);
                    action = 81;
                    onPostHitInput();
                    return;
                }
                nextAction = 75;
                setState(nextAction);
                posY = grabTarget.posY + (grabTarget.getAttr((short)8221) << 8);
                GameScreen.playMusic(10);
                grabTarget.receiveHit(this, 99);
                GameScreen.scoreStats[3]++;
                return;
            }
            break;

        case 75:
            if(flag) {
                int i;
                // After action 75 a close foe starts a jump (-3); a hook (-2) keeps this action;
                // otherwise action 76 lands.
                if((i = findNearestFoe()) == -3) {
                    addFlags(0x40000400);
                    addFlags(0x40001000);
                    enterState(3);
                    nextAction = 8;
                    return;
                }
                if(i != -2) {
                    nextAction = 76;
                    placeOnGround();
                    return;
                }
            }
            break;

        case 76:
            if(flag) {
                zLayer = GameScreen.spriteInfo[kind];
                grabTarget = null;
                enterState(0);
                return;
            }
            break;

        case 77:
            // Action 77 waits until the target overlaps or the animation ends, then plays 78 at
            // the target's right gap.
            if(!overlapsActor(grabTarget) && !flag)
                break;
            nextAction = 78;
            setState(nextAction);
            posX = gapRight(grabTarget);
            grabTarget.setSubAction(21);
            GameScreen.playMusic(10);
            return;

        case 78:
            if(flag) {
                grabTarget.receiveHit(this, 99);
                GameScreen.scoreStats[3]++;
                grabTarget = null;
                enterState(1);
                spawnOffsetByAttr(nextAction, (short)8214, (short)-1);
                return;
            }
            break;

        case 79:
            // resolveFall runs first; at timer 4 the target takes 99 damage and is released.
            boolean resolved = resolveFall();
            if(timer == 4) {
                zLayer = GameScreen.spriteInfo[kind];
                GameScreen.playMusic(10);
                grabTarget.receiveHit(this, 99);
                GameScreen.scoreStats[3]++;
                grabTarget = null;
            }
            // When the animation ends without resolveFall changing state, the player falls keeping
            // velX and with 0x40100000, which makes state 21 land with action 76.
            if(flag && !resolved) {
                int j = velX;
                enterState(5);
                setState(nextAction);
                velX = j;
                addFlags(0x40100000);
                return;
            }
            break;

        case 80:
            if(timer == 5) {
                GameScreen.playMusic(10);
                grabTarget.receiveHit(this, 99);
                GameScreen.scoreStats[3]++;
            }
            if(flag) {
                enterState(5);
                spawnOffsetByAttr(15, (short)8214, (short)8223);
                return;
            }
            break;

        case 81:
            // Action 81 glues the player to the target until overlap; at its end it plays 82, a
            // mash prompt placed about 102 pixels (26214) above and half the width sum across.
            if(!overlapsActor(grabTarget) && !flag)
                break;
            if(flag) {
                nextAction = 82;
                posX = grabTarget.posX;
                posY = grabTarget.posY;
                grabTarget.setAttr((short)8196, 2);
                grabTarget.setSubAction(12);
                mashCount = 0;
                promptActor.addFlags(0x40000100);
                promptActor.posY = posY - 26214;
                promptActor.posX = posX + (getAttr((short)8214) + getAttr((short)8215) << 8) / 2;
                promptActor.setState(16);
                return;
            }
            posX = gapRight(grabTarget);
            return;

        case 82:
            if(flag) {
                promptActor.removeFlags(0x40000100);
                // 3 or more presses kill the target by setting its health to -1; fewer push it
                // away into subAction 6.
                if(mashCount >= 3) {
                    grabTarget.health = -1;
                    grabTarget = null;
                    int i;
                    if((i = findNearestFoe()) == -3) {
                        addFlags(0x40000400);
                        addFlags(0x40001000);
                        enterState(3);
                        moveFlags &= ~8;
                        nextAction = 8;
                    } else
                    if(i != -2) {
                        nextAction = 84;
                    }
                } else {
                    enterState(5);
                    nextAction = 83;
                    grabTarget.bounceOff();
                    grabTarget.nextAction = 21;
                    grabTarget.setSubAction(6);
                    grabTarget.removeFlags(0x40000800);
                }
                grabTarget = null;
                return;
            }
            // Each attack press counts while the animation runs.
            if(GameScreen.isPressed(16384)) {
                mashCount++;
                return;
            }
            break;

        case 84:
            if(flag) {
                zLayer = GameScreen.spriteInfo[kind];
                enterState(13);
                return;
            }
            break;

        case 85:
            if(tryAction(isSecondary ? 34 : 1))
                return;
            if(flag)
            {
                grabTarget = null;
                enterState(1);
            }
            break;

        case 90:
            // At the end of 90 the mash prompt of 91 appears about 77 pixels (19660) above the
            // player.
            if(flag) {
                nextAction = 91;
                grabTarget.setState(0);
                mashCount = 0;
                promptActor.addFlags(0x40000100);
                promptActor.posX = posX;
                promptActor.posY = posY - 19660;
                promptActor.setState(16);
                swingTarget = grabTarget;
                return;
            }
            break;

        case 91:
            if(flag) {
                promptActor.removeFlags(0x40000100);
                // 3 or more presses throw the target: action 92 with the target covering the gap
                // to its left edge in 3 ticks.
                if(mashCount >= 3) {
                    nextAction = 92;
                    grabTarget.setSubAction(20);
                    grabTarget.velX = (grabTarget.gapLeft(this) - grabTarget.posX) / 3;
                    return;
                }
                enterState(1);
                grabTarget.bounceOff();
                grabTarget.nextAction = 11;
                grabTarget.setSubAction(6);
                grabTarget.removeFlags(0x40000800);
                swingTarget = null;
                return;
            }
            if(GameScreen.isPressed(16384)) {
                mashCount++;
                return;
            }
            break;

        case 92:
            // At frame 2 the tether ends and the target is sent to subAction 12 with attr 8196 =
            // 28.
            if(frameIndex == 2) {
                swingTarget = null;
                grabTarget.setAttr((short)8196, 28);
                grabTarget.setSubAction(12);
            }
            // The target stays at its gapLeft of the player until the animation ends.
            if(!flag)
                grabTarget.posX = grabTarget.gapLeft(this);
            if(flag) {
                zLayer = GameScreen.spriteInfo[kind];
                facingRight = false;
                enterState(0);
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Returns the actor a reach index i can act on, or null: it picks a candidate, checks kind,
     * facing, health and line of sight, then needs its hurt box relative to the target's anchor to
     * overlap reachBoxes[i] (and, for indexes 0 and 1, not closeBoxes[i]).
     */
    final Actor findTarget(int i) {
        Actor actor1;
        // Indexes 3 and 5 search with findNearestActor, differing only in the last argument; the
        // rest take the per-tick actor on the facing side.
        if(i == 3)
            actor1 = findNearestActor(-1, 1, 264, 0, 1);
        else
        if(i == 5)
            actor1 = findNearestActor(-1, 1, 264, 0, -1);
        else
            actor1 = hasFlags(0x80000001) ? leftActor : rightActor;
        if(actor1 == null)
            return null;
        if(actor1.health <= 0)
            return null;
        // Index 1 only accepts kind 3; other kinds closer than 4 pixels that do not have the
        // player ahead are turned around.
        if(i == 1 && actor1.kind != 3)
        {
            if(gapToPlayer(actor1) <= 3 && !actor1.isAhead(this))
                actor1.bounceOff();
            return null;
        }
        // Index 3 accepts kind 4 only during its actions 20 and 13.
        if(i == 3 && actor1.kind == 4 && actor1.action != 20 && actor1.action != 13)
            return null;
        // Index 5 needs a kind-1 actor facing away from the player; indexes other than 3 and 5
        // need kind 1, 2 or 3 with the same facing as the player and facing away, so the player is
        // behind it.
        if(i == 5)
        {
            if(actor1.kind != 1 || actor1.hasFlags(0x80000001) != posX > actor1.posX)
                return null;
        } else
        if(i != 3 && (actor1.kind != 1 && actor1.kind != 3 && actor1.kind != 2 || actor1.hasFlags(0x80000001) != hasFlags(0x80000001) || actor1.hasFlags(0x80000001) != posX > actor1.posX))
            return null;
        // Both ends of the line are raised by this actor's attr 8221.
        if(!GameScreen.lineClear(actor1.posX >> 8, (actor1.posY >> 8) + getAttr((short)8221), posX >> 8, (posY >> 8) + getAttr((short)8221))) {
            return null;
        }
        // This actor's hurt box is made relative to the target's x and its y plus attr 8223,
        // matching the target-relative boxes.
        copyBounds(1, rectA);
        int i1 = (actor1.posY >> 8) + actor1.getAttr((short)8223);
        rectA[0] -= actor1.posX >> 8;
        rectA[1] -= i1;
        rectA[2] -= actor1.posX >> 8;
        rectA[3] -= i1;
        // Each index selects four shorts, so index 2 is {-48, -128, 48, -32}.
        System.arraycopy(reachBoxes, i << 2, rectB, 0, 4);
        if(GameScreen.rectsOverlap(rectA, rectB)) {
            if(i != 0 && i != 1)
                return actor1;
            System.arraycopy(closeBoxes, i << 2, rectB, 0, 4);
            if(!GameScreen.rectsOverlap(rectA, rectB))
                return actor1;
            // For indexes 0 and 1 a target that is too close turns around and is not returned.
            actor1.bounceOff();
        }
        return null;
    }

    /**
     * Scans the bits of i from the lowest, testing findTarget with each set bit's position as the
     * reach index (34 tests 1, then 5), falls back to a contact in subAction 27, shows the prompt
     * over the target, and starts the move on an attack press or flag 0x40004000.
     */
    final boolean tryAction(int i) {
        int i1 = 0;
        for(; i != 0; i >>= 1) {
            if((i & 1) != 0) {
                grabTarget = findTarget(i1);
                if(grabTarget != null)
                    break;
            }
            i1++;
        }
        if(grabTarget == null) {
            grabTarget = findTargetOfState();
            i1 = -1;
        }
        // With no target, the prompt is hidden unless it carries 0x40000200, and any pause is
        // lifted.
        if(grabTarget == null) {
            if(!promptActor.hasFlags(0x40000200))
                promptActor.removeFlags(0x40000100);
            GameScreen.setPaused(false);
            return false;
        }
        // The partner is never grabbed.
        if(grabTarget == partner)
            return false;
        // A kind-2 actor found by reach is only told to face the player (state 29), with no move
        // started.
        if(grabTarget.kind == 2 && i1 != -1) {
            grabTarget.setState(29);
            grabTarget.turnToward(this);
            return false;
        }
        // For index 5 the prompt sits 64 pixels above the player, otherwise 64 pixels above the
        // target.
        if(i1 == 5) {
            promptActor.posY = posY - 16384;
            promptActor.posX = posX;
        } else
        {
            promptActor.posY = grabTarget.posY - 16384;
            promptActor.posX = grabTarget.posX;
        }
        promptActor.addFlags(0x40000100);
        if(promptActor.action != 5)
            promptActor.setState(5);
        // Without the attack key or 0x40004000 the prompt just waits, and index 2 pauses the game
        // meanwhile.
        if(!GameScreen.isPressed(16384) && !hasFlags(0x40004000)) {
            if(i1 == 2)
                GameScreen.setPaused(true);
            return false;
        }
        removeFlags(0x40004000);
        // The fallback target starts approach state 32 instead of a grab move.
        if(i1 == -1) {
            enterState(32);
            return true;
        }
        promptActor.removeFlags(0x40000100);
        // The target goes to subAction 13 with 0x40000800, and attr 8196 tells enterState(17)
        // which move to play.
        grabTarget.setSubAction(13);
        grabTarget.addFlags(0x40000800);
        setAttr((short)8196, i1);
        enterState(17);
        return true;
    }

    /**
     * Called from render: when a chase or tether is active, passes a line from this actor's hand
     * point to the chase point, or to swingTarget's matching point, to sweepLine.
     */
    final void tryAttackNearby() {
        // Nothing is done right after tryAttackTarget, while chaseX and chaseY are still -1.
        if(chaseX < 0 || chaseY < 0 || swingTarget == null)
            return;
        int j;
        int k;
        if(chaseX > 0 && chaseY > 0)
        {
            j = chaseX >> 8;
            k = chaseY >> 8;
        } else
        {
            // The mirror flag picks which side attribute (8218 or 8216) gives the target's point;
            // this actor uses the opposite pair.
            j = swingTarget.getAttr(hasFlags(0x80000001) ? (short)8218 : (short)8216) + (swingTarget.posX >> 8);
            k = swingTarget.getAttr((short)8217) + (swingTarget.posY >> 8);
        }
        int i = getAttr(hasFlags(0x80000001) ? (short)8216 : (short)8218) + (posX >> 8);
        int l = getAttr((short)8217) + (posY >> 8);
        sweepLine(i, l, j, k, spriteSetIndex, 52, 5);
    }

    /**
     * Draws the current animation frame at the camera-relative pixel position, mirrored by flag
     * 0x80000001, using palette 1 for the secondary character.
     */
    final void render(Graphics g) {
        if(kind == 19) {
            super.render(g);
            return;
        }
        tryAttackNearby();
        int j = GameScreen.cutscene >= 0 && pathId >= 0 ? 0 : 1;
        // Outside scrolling levels, and unless a cutscene runs with a path, the sprite is drawn 6
        // pixels (1536) higher, with posY restored after painting.
        if(j != 0 && !GameScreen.scrollingLevel)
            posY -= 1536;
        Sprite sprite;
        // The frame index is bits 6 to 15 of the sprite group entry for this action and frame.
        int i1 = (sprite = GameScreen.sprites[spriteSetIndex]).groupIndices[action][frameIndex] >> 6 & 0x3ff;
        if(isSecondary)
        {
            sprite.sheet.selectPalette(1);
        } else
        {
            sprite.sheet.selectPalette(0);
        }
        sprite.paint(i1, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, hasFlags(0x80000001));
        if(j != 0 && !GameScreen.scrollingLevel)
            posY += 1536;
    }

    /**
     * Keeps kind and isSecondary in step (8 for the secondary character, 0 otherwise), clears
     * facingRight and asks the VM to collect garbage.
     */
    final void setSecondary(boolean secondary) {
        isSecondary = secondary;
        kind = secondary ? 8 : 0;
        facingRight = false;
        System.gc();
    }

    /**
     * Opens the 6-tick follow-up window: clears any earlier buffered press, restarts the state
     * timer and stores the attack to play in attr 8200, which state 8 reads.
     */
    public final void queueAttack(int i) {
        attackQueueTimer = 6;
        removeFlags(0x40800000);
        timer = 0;
        setAttr((short)8200, i);
    }

    /**
     * State 8: hits every tick; a kind-1 actor hit by action 108 is sent to subAction 27 with
     * action 27, and when each animation ends, 107 continues to 108 only after a hit, 108 to 109,
     * and anything else returns to state 1.
     */
    public final void onStunInput() {
        if(tryHit(-1))
            addFlags(0x40080000);
        if(action == 108 && lastHitActor != null && lastHitActor.kind == 1)
        {
            lastHitActor.nextAction = 27;
            lastHitActor.setSubAction(27);
            lastHitActor.removeFlags(0x40000100);
        }
        if(hasFlags(0x48000000))
        {
            boolean flag = true;
            if(action == 107)
            {
                if(hasFlags(0x40080000))
                {
                    nextAction = 108;
                    GameScreen.showMessageIndex(79);
                } else
                {
                    flag = false;
                }
            } else
            if(action == 108)
            {
                nextAction = 109;
            } else
            {
                flag = false;
            }
            if(!flag)
            {
                removeFlags(0x40080000);
                enterState(1);
            }
        }
    }

    /**
     * Cancels the follow-up window and any buffered press.
     */
    final void finishAttack() {
        attackQueueTimer = -1;
        removeFlags(0x40800000);
    }

    static int chainCount;
    static boolean helperEnabled = true;
}
