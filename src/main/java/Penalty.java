/*
 * Runs a keypad shootout game as a MIDP MIDlet. One side picks one of three columns to kick at and
 * the other picks one to cover, either in a single-player mode against random outcomes or in a
 * two-player mode. Menus, forms and alerts are built from the packed screenTable, and a stack of
 * screen ids supports going back while savedSelections remembers each list's selection. On screens
 * 4, 5 and 6, each tick handles the stored key, advances a numbered state machine and paints into a
 * 96x65 off-screen buffer that paintScreen copies out. changeState always runs exitState for the
 * old state before enterState for the new one, and these load and release images and sprites
 * through shared static caches. Best scores and on/off settings persist in record stores, and all
 * text comes from a language file read by getString.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Penalty extends MIDlet implements CommandListener {
    
    /**
     * Image cache indexed by image id. A slot stays null until loadImage succeeds, and any sprite
     * whose spriteTable entry names the same id reads from this slot when it is built.
     */
    private static Image[] images = new Image[22];
    /**
     * Sprite cache indexed by sprite id; each slot is built by loadSprite from the matching
     * spriteTable pair and cleared by releaseSprite.
     */
    private static ClippedSprite[] sprites = new ClippedSprite[39];
    /**
     * Sprite id n uses entries 2n and 2n+1. For example, id 9 reads entries 18 and 19, giving
     * image 10 with 3 frames.
     */
    private static int[] spriteTable = {
        0x3, 0x9, // image, frames
        0x4, 0xb,
        0x5, 0x6,
        0x6, 0xa,
        0x7, 0xb,
        0x8, 0x6,
        0x9, 0xa,
        0x11, 0x4,
        0x12, 0x4,
        0xa, 0x3,
        0xa, 0x3,
        0xa, 0x3,
        0xb, 0x2,
        0xe, 0x3,
        0xf, 0x3,
        0x10, 0x3,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0xd, 0x2,
        0x15, 0x1,
        0x13, 0x3,
        0x13, 0x3,
        0x13, 0x3,
        0x13, 0x3,
        0x14, 0x3,
        0x14, 0x3,
        0x14, 0x3,
        0x13, 0x3,
        0x14, 0x3,
        0x14, 0x3,
        0x14, 0x3,
        0x13, 0x3
    };
    /**
     * formItemIds holds packed form index and text slot pairs for the current form. listItemIds
     * holds the command value of each list row in row order. savedSelections holds one packed
     * remembered selection per list screen.
     */
    private Vector formItemIds, listItemIds, savedSelections;
    /**
     * List built for the current screen; leaveScreen sets it to null, and buildScreen only appends
     * string entries to it when no form is present.
     */
    private List menuList;
    /**
     * Descriptor word of the last canvas, list or form entry built. leaveScreen switches on its
     * low 4 bits, and bits 4 to 7 hold the list subtype, where 1 means implicit.
     */
    private int screenFlags;
    private Form form;
    /**
     * Text-field contents that survive leaving a form, indexed by the screenTable argument shifted
     * right by 10. The array has one slot.
     */
    private String[] textValues;
    // Pairs of entry descriptor (type in the low 4 bits) and screen id (low 10 bits) with flags
    private int[] screenTable = {
        3602, 3,
        -16711483, 1027,
        -16694907, 1027,
        -16678827, 1027,
        -16662315, 1027,
        -16646091, 1027,
        -16629643, 1027,
        -16760555, 3,
        3378, 7,
        16842771, 7,
        -16776859, 7,
        -16776811, 7,
        131190, 9,
        49, 8,
        -16777147, 8,
        16826387, 1032,
        113, 9,
        -16777083, 9,
        16826387, 1033,
        49152032, 1025,
        49152048, 1026,
        48, 4100,
        48, 4101,
        48, 4102
    };
    /**
     * Id of the current screen, or -1 before the first setScreen, so the first leaveScreen matches
     * no case.
     */
    public int screenState; 
    
    /**
     * Language file body after its 2-byte length header. Byte 0 selects the text encoding, and the
     * offset table that getString reads follows it.
     */
    public static byte[] langData;
    /**
     * Index 0 gates sounds and index 1 gates vibration. The values come from BooleanStorage record
     * 1 and are edited through the multiple-choice list on screen 7.
     */
    public static boolean[] settings;
    /**
     * started and active are raised when a game screen is entered and cleared when states 9 or 109
     * return to screen 3. startApp uses started to choose between resuming and showing screen 1.
     */
    public boolean started, active, suspended;
    /**
     * Game sub-state. Screen 4 uses 1 to 9, screen 5 uses 101 to 109, and screen 6 uses 6 and 7.
     * previousState lets the quit-question states 8 and 108 return to wherever they came from.
     */
    public int state, previousState;
    /**
     * True only while enterState runs.
     */
    public boolean updating;
    /**
     * Every game state paints into this 96x65 image, and paintScreen copies it to the real display
     * in one drawImage call.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private Font font;
    private int fontHeight;
    public Random random;
    /**
     * Last key stored by setKey. handleKeyInput acts on it and resets it to 0, so each press is
     * handled on one tick only; 0 means no key.
     */
    public int keyCode;
    
    private SoundPlayer sound;
    private BounceAnimation ball;
    private FrameSequence keeper;
    private ShakeAnimation kicker;
    /**
     * In single-player mode, goals counts the player's successes in either role: scoring when
     * kicking and saving when covering.
     */
    private int shots, goals;
    /**
     * Column 0 to 2 picked from the keypad, or -1 while no choice has been made.
     */
    private int choice;
    private int shooterSide, keeperSide;
    /**
     * In single-player mode this is a random coin flip. In two-player mode it is true when both
     * players picked the same column, meaning no goal.
     */
    private boolean keeperGuessed; 
    /**
     * Whole-number success rate from 0 to 100, derived from goals and shots.
     */
    private int percent;
    private int bestGoals, bestShots, bestPercent;
    private boolean newBest;
    /**
     * Goals scored by each side in two-player mode.
     */
    private int leftWins, rightWins;
    /**
     * 0 for the left team sprite and 1 for the right, picked in states 1 and 101. It decides which
     * sprite set each side uses.
     */
    private int sideSelector;
    /**
     * Flipped each time state 2 or 102 is entered, so kicking turns alternate. The first game
     * round starts with true because enterScreen sets it to false.
     */
    private boolean playerTurn;
    /**
     * 0 while undecided, 1 when the left side leads after ten kicks, 2 when the right side leads.
     */
    private int winner;
    /**
     * Set when leaving states 106 or 107 with the left soft key. It makes state 104 reload the
     * crowd and blink sprite 26, and keeps sprite 26 loaded across that change.
     */
    private boolean finalShot;
    /**
     * Row 0 is the left side and row 1 the right; a 1 marks a scored kick. The column is
     * (shots%10)/2, so both kicks of a round share a column; for example, shots 6 and 7 both land
     * in column 3.
     */
    private int[][] shotHistory = new int[2][5];
    /**
     * x and y where the ball's flight ends. findBall fills these with the cover animation's catch
     * point when the guess matches; otherwise exitState sets them to the kicked column.
     */
    private int[] ballTarget = new int[2];
    private int ballSpeed, ballWobble;
    private boolean kickSoundPlayed;
    /**
     * Arguments for keeper.start; keeperSpeed is in 16.16 fixed point.
     */
    private int keeperSequence, keeperSpeed, keeperDelay;
    /**
     * Result animation state: resultSprite is 13, 14 or 15. frameIndex sweeps 2 to 0 and back with
     * each frame held for two paints, and framesLeft counts the remaining sweeps.
     */
    private int resultSprite, frameIndex, frameTicks, framesLeft;
    private boolean frameUp;
    private int blinkCounter;
    private boolean blinkOn;
    /**
     * Six ints for each crowd sprite 27 to 30: x, y, frame, countdown, step subtracted per tick,
     * and direction (0 counting frames up, 1 counting down).
     */
    private int[] crowdAnim = {
        -3, -4, 0, 0, 0, 0, 
        3, -4, 0, 0, 0, 0,
        81, -4, 0, 0, 0, 0, 
        86, -4, 0, 0, 0, 0
    };
    /**
     * Displayable last shown by enterScreen; commandAction ignores events from any other
     * displayable.
     */
    private Displayable currentScreen;
    
    public Penalty()  {        
        // Fixed 96x65 drawing surface. Every layout coordinate in this class assumes it, for
        // example 48 as the horizontal centre.
        buffer = Image.createImage(96,65);
        bufferGraphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        bufferGraphics.setFont(font);
        fontHeight = font.getHeight();
        
        // If the locale has no matching resource, or the property is null, the stream lookup fails
        // inside loadLanguage, which leaves langData null and triggers the English fallback.
        loadLanguage(System.getProperty("microedition.locale"));
        if(langData==null)
            loadLanguage("en");
        if(langData==null)
            loadLanguage("en");
        if(langData==null)
            destroyApp(true);

        System.out.println("Compiled on 08/28/03 17:08:30");
        
        // -1 matches no case in leaveScreen, and screenFlags is still 0, so the first setScreen
        // releases nothing.
        screenState = -1;
        screenStack = new Vector();
        savedSelections = new Vector();
        textValues = new String[1];
        // Three flags from BooleanStorage record 1. If the store is missing, all three come back
        // true.
        settings = loadFlags(1,3);
        loadBest();
        
        sound = new SoundPlayer();
        random = new Random();
        ball = new BounceAnimation();
        keeper = new FrameSequence();
        kicker = new ShakeAnimation();
    }
    
    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
    
    /**
     * The first start shows screen 1. Later starts only raise the flags again, because started is
     * set only once a game screen has been entered.
     */
    protected void startApp() {
        if(started) {
            active = true;
            setSuspended(false);
        } else {
            setScreen(1);
        }
    }
    
    /**
     * Clearing active and setting suspended on pause is the whole pause handling; no screen
     * changes.
     */
    protected void pauseApp() {
        active = false;
        setSuspended(true);
    }
    
    protected void destroyApp(boolean unconditional) {
        // Ignores unconditional and always ends the MIDlet.
        notifyDestroyed();
    }
    
    public void commandAction(Command command,Displayable displayable) {
        // Displayables shown through showScreen never become currentScreen, so their commands are
        // ignored here.
        if(displayable!=currentScreen)
            return;
        
        // List selections map to the command value stored for that row in listItemIds; other
        // commands carry their value in the priority. The 0x3fff mask keeps the screen id plus
        // bits 10 to 13, where SCREEN_BIT and ITEM_BIT live.
        if(command==List.SELECT_COMMAND)
            handleCommand(((Integer)listItemIds.elementAt(menuList.getSelectedIndex())).intValue()&0x3fff,false);
        else
            handleCommand(command.getPriority()&0x3fff,command.getCommandType()==Command.BACK);
    }
    
    /**
     * Linear scan of savedSelections for an entry whose upper bits hold screenId; returns its
     * position or -1.
     */
    private int findSelectionSlot(int screenId) {
        int i, value;
        for(i=0; i<savedSelections.size(); i++) {
            value = ((Integer)savedSelections.elementAt(i)).intValue();
            if(value>>>8==screenId)
                return i;
        }
        return -1;
    }
    
    /**
     * Packs the selection into the low 8 bits under the screen id. For example, screen 7 with
     * index 2 gives 2|(7<<8) = 1794. Each screen keeps at most one entry, overwritten in place.
     */
    private void putSelection(int screenId,int itemIndex) {
        int value = itemIndex|(screenId<<8);
        int slot = findSelectionSlot(screenId);
        if(slot==-1)
            savedSelections.addElement(new Integer(value));
        else
            savedSelections.setElementAt(new Integer(value),slot);
    }
    
    /**
     * Returns 0 when the screen has no stored entry, which selects the first list row. The 0xff
     * mask means indexes above 255 cannot round-trip.
     */
    private int getSelection(int screenId) {
        int slot = findSelectionSlot(screenId);
        if(slot==-1)
            return 0;
        return ((Integer)savedSelections.elementAt(slot)).intValue()&0xff;
    }
    
    /**
     * Ids of the screens to return to, pushed by handleCommand before a forward move and popped by
     * a back command.
     */
    private Vector screenStack;
    
    public void pushScreen(int id) {
        screenStack.addElement(new Integer(id));
    }
    
    private int popScreen() {
        // Throws if the stack is empty, so a back command needs a matching earlier push.
        int value = ((Integer)screenStack.lastElement()).intValue();
        screenStack.removeElementAt(screenStack.size()-1);
        return value;
    }

    /**
     *  Leave the old screen, Set the new screen, and enter the new screen.
     */
    public void setScreen(int id) {
        // leaveScreen must run while screenState, screenFlags and the old form or list are still
        // in place, because it saves their values before screenState changes.
        leaveScreen();
        screenState = id;
        enterScreen();
    }
    
    /**
     * Builds the Displayable for one screen id by applying, in order, every screenTable pair whose
     * argument's low 10 bits equal that id. Fields from the descriptor are read by fixed shifts:
     * the type in bits 0 to 3, a string id usually at bits 4 to 13, and a second value at bits 14
     * and up. Returns null when no entry matches.
     */
    private Displayable buildScreen(int screenState) {
        int i;
        int command,argument;
        Displayable screen = null;
        for(i=0; i<screenTable.length; i+=2) {
            command = screenTable[i];
            argument = screenTable[i+1];
            if(screenState==(argument&0x3ff)) { // entry belongs to this screen
                switch(command&0xf) {
                    case 0: // canvas
                        // Bits 10 to 13 of the argument are merged with bits 4 to 13 of the
                        // descriptor to form the canvas's second argument; the first argument is
                        // the descriptor's bits 14 and up.
                        screen = new PenaltyCanvas(this,command>>>14,(argument&0x3c00)|((command>>4)&0x3ff));
                        screenFlags = command;
                    break;
                    case 2: // list
                        int listType;
                        // Bits 4 to 7 pick the list type, with subtype 1 (implicit) also enabling
                        // selection memory. The title string id comes from bits 8 to 17.
                        switch((command>>4)&0xf) {
                            case 1: listType = List.IMPLICIT; break;
                            case 2: listType = List.EXCLUSIVE; break;
                            case 3: listType = List.MULTIPLE; break;
                            default: listType = 0; break;
                        }
                        menuList = new List(getString((command>>8)&0x3ff),listType);
                        listItemIds = new Vector();
                        screen = menuList;
                        screen.setCommandListener(this);
                        screenFlags = command;
                    break;
                    case 6: // alert
                        Alert alert = new Alert(getString((command>>4)&0x3ff));
                        // Screen 9's text gets the version string appended on a new line.
                        if(screenState==9)
                            alert.setString(getString((command>>14)&0x3ff)+"\n"+version);
                        else
                            alert.setString(getString((command>>14)&0x3ff));
                        // The top byte times 50 gives milliseconds. For example, 40 gives a 2000
                        // ms alert, and 0 means the alert waits for the user.
                        int timeout = (command>>>24)*50;
                        alert.setTimeout(timeout==0?Alert.FOREVER:timeout);
                        screen = alert;
                    break;
                    case 3: // command
                        // Bit 24 makes a BACK command. The priority carries the target value:
                        // descriptor bits 14 to 23, the argument's flag bits 10 to 13, and bits 25
                        // and up shifted to bit 13. commandAction later reads the priority back as
                        // the command value.
                        screen.addCommand(new Command(getString((command>>4)&0x3ff),((command>>24)&1)==1?Command.BACK:Command.SCREEN,(((command>>14)&0x3ff))|(argument&0x3c00)|((command>>>25)<<13)));
                    break;
                    case 1: // form
                        // A new form is created for each build; leaveScreen copies its text fields
                        // into textValues and drops it.
                        form = new Form(getString((command>>4)&0x3ff));
                        screen = form;
                        screen.setCommandListener(this);
                        formItemIds = new Vector();
                        screenFlags = command;
                    break;
                    case 4: // text field
                        int constraint = 0;
                        // Bits 22 and up choose the TextField constraint, and any unlisted value
                        // leaves 0, which equals TextField.ANY.
                        switch(command>>>22) {
                            case 0: constraint = TextField.ANY; break;
                            case 1: constraint = TextField.EMAILADDR; break;
                            case 2: constraint = TextField.NUMERIC; break;
                            case 3: constraint = TextField.PASSWORD; break;
                            case 4: constraint = TextField.PHONENUMBER; break;
                            case 5: constraint = TextField.URL; break;
                        }
                        // Records the field's index in the form (low 8 bits) and its textValues
                        // slot (upper bits), so leaveScreen can copy the typed text back.
                        formItemIds.addElement(new Integer(form.size()|(argument>>>10)<<8));
                        // The initial text comes from the slot, and the maximum length comes from
                        // descriptor bits 14 to 21.
                        form.append(new TextField(getString((command>>4)&0x3ff),textValues[argument>>>10],(command>>14)&0xff,constraint));
                    break;
                    case 5: // string or image
                        Image image = null;
                        // A top byte of 0xff means no image. Any other value loads that image id
                        // into the shared cache.
                        if((command>>>24)!=0xff) {
                            int imageId = command>>>24;
                            loadImage(imageId);
                            image = getImage(imageId);
                        }
                        // Items go to the form if one is being built, otherwise to the list. A
                        // list item also stores its command value so a selection can be
                        // dispatched.
                        if(form!=null) {
                            if(image!=null)
                                form.append(image);
                            else {
                                if(screenState==9)
                                    form.append(getString((command>>4)&0x3ff)+"\n"+version);
                                else
                                    form.append(getString((command>>4)&0x3ff));
                            }
                        } else if(menuList!=null) {
                            menuList.append(getString((command>>4)&0x3ff),image);
                            listItemIds.addElement(new Integer(((command>>14)&0x3ff)|(argument&0x3c00)));
                        }
                    break;
                }
            }
        }
        // For implicit lists, this restores the row the user last left from, clamping it to the
        // last row. An empty list makes the index -1, and the exception from setSelectedIndex is
        // swallowed.
        if(screen instanceof List&&(screenFlags>>4&0xf)==1) {
            int slot = getSelection(screenState);
            if(slot>=menuList.size())
                slot=menuList.size()-1;
            try {
                menuList.setSelectedIndex(slot,true);
            } catch(Exception e) {
            }
        }
        return screen;
    }
    
    /**
     * Shows a screen without leaving the current one or updating currentScreen. For an Alert, the
     * display returns to the current screen when the alert ends.
     */
    private void showScreen(int screenState) {
        Display.getDisplay(this).setCurrent(buildScreen(screenState));
    }
    
    /**
     *  Given the screenState, get the information to build the new screen, Load all needed resources for the new screen, and show the new screen.
     */
    private void enterScreen() {    
        // The screen is built before the switch so that case 7 can find menuList already created;
        // a null result leaves the display unchanged.
        Displayable screen = buildScreen(screenState);
        switch(screenState) {
            case 1:
                // Any exception from starting playback is swallowed.
                if(settings[0])try{sound.play(0);}catch(Exception e){}
                loadImage(0);
                break;
            case 4:
                // Each game screen marks the game as started and resumed, then enters its first
                // state.
                started=true;active=true;setSuspended(false);updating=false;
                shots = 0;
                goals = 0;
                choice = -1;
                percent = 0;
                newBest = false;
                playerTurn = false;
                // Reloads the stored best so that this game's comparisons use the persisted
                // values.
                loadBest();
                changeState(1);
            break;
            case 2:
                loadImage(1);
                break;
            case 5:
                started=true;active=true;setSuspended(false);updating=false;
                shots = 0;
                leftWins = 0;
                rightWins = 0;
                choice = -1;
                playerTurn = false;
                winner = 0;
                finalShot = false;
                clearShotHistory();
                changeState(101);
            break;
            case 6:
                started=true;active=true;setSuspended(false);updating=false;
                changeState(6);
            break;
            case 7:
                // Shows the stored settings as the list's checked rows.
                menuList.setSelectedFlags(settings);
            break;
        }
        if(screen!=null) {
            currentScreen = screen;
            Display.getDisplay(this).setCurrent(screen);
        }
    }
    
    /**
     *  Leaving the screen state, release the existing screen's resources
     */
    private void leaveScreen() {
        // Releases what enterScreen loaded for the old screen id.
        switch(screenState) {
            case 1:
                releaseImage(0);
            break;
            case 7:
                // Copies the checked rows back into settings and persists them, so the change
                // takes effect on leaving screen 7.
                menuList.getSelectedFlags(settings);
                saveFlags(settings,1);
            break;
            case 2:
                releaseImage(1);
            break;
        }

        // Uses the descriptor type of the screen being left, which is still in screenFlags at this
        // point.
        switch(screenFlags&0xf) {
            case 1: // form
                int i;
                for(i=0; i<formItemIds.size(); i++) {
                    int value = ((Integer)formItemIds.elementAt(i)).intValue();
                    // Each packed value gives the form index in the low 8 bits and the textValues
                    // slot above them.
                    textValues[value>>8] = ((TextField)form.get(value&0xff)).getString();
                }
                formItemIds = null;
                form = null;
            break;
            case 2: // list
                // Remembers the row selected in an implicit list so buildScreen can restore it
                // next time. A back command clears the subtype bits first, which skips this step.
                if((screenFlags>>4&0xf)==1)
                    putSelection(screenState,menuList.getSelectedIndex());
                menuList = null;
                listItemIds = null;
            break;
        }
    }
 
    /**
     *  Handling the input commands and change the screen
     * @param command The command action to handle
     * @param isBackCommand Determines whether it's a back command or not
     */   
    public void handleCommand(int command,boolean isBackCommand) {
        // Bit 10 of the value means push the current screen and move to the id in the low 10 bits.
        // Bit 11 means show that screen on top without leaving. Command value 4 or a BACK command
        // returns to the previous screen.
        if((command&(0x1<<SCREEN_BIT)) != 0) {
            pushScreen(screenState);
            setScreen(command&0x3ff);
        } else if((command&(0x1<<ITEM_BIT)) != 0) {
            showScreen(command&0x3ff);
        } else if(isBackCommand||command==4) {
            // Going back resets the stored selection to row 0 and clears the list subtype bits, so
            // leaveScreen does not store the current row over it.
            putSelection(screenState,0);
            screenFlags&=~0xf0;
            setScreen(popScreen());
        } else {
            // Any other value is looked up as a menu action, and only MENU_QUIT has one.
            switch(command&0x3ff) {
                case MENU_QUIT:
                    destroyApp(true);
            }
        }
    }

    /**
     *  Updating the logic of the gaming canvas.
     */
    public void tick() {
        // Only the game screens advance. Input is handled before the state update, and painting
        // comes last so the buffer shows the state after this tick's changes.
        switch(screenState) {
            case 4:
            case 5:
            case 6:
                handleKeyInput();
                updateState();
                paintState(bufferGraphics);
            break;
        }
    }
    
    /**
     * Keys arriving on non-game screens are dropped rather than queued.
     */
    public void setKey(int key) {
        switch(screenState) {
            case 4:
            case 5:
            case 6:
                keyCode = key;
            break;
        }
    }
    
    public void keyReleased(int code) {
        
    }
    
    /**
     * Maps the stored key to a choice or state change for the current state, then clears it.
     * States with no case simply discard the key.
     */
    private void handleKeyInput() {
        switch(state) {
            
            case 102:
            case 103:
                switch(keyCode) {
                    // Keypad columns select the target column: 1, 4 and 7 give 0; 2, 5 and 8 give
                    // 1; 3, 6 and 9 give 2.
                    case KEY_NUM1: case KEY_NUM4: case KEY_NUM7:
                        choice = 0; break;
                    case KEY_NUM2: case KEY_NUM5: case KEY_NUM8:
                        choice = 1; break;
                    case KEY_NUM3: case KEY_NUM6: case KEY_NUM9:
                        choice = 2; break;
                }
            break;
            
            case 101:
                switch(keyCode) {
                    case KEY_NUM4: case KEY_LEFT:
                        sideSelector = 0; break;
                    case KEY_NUM6: case KEY_RIGHT:
                        sideSelector = 1; break;
                    // The left soft key or 5 confirms the side and starts the first kick; the
                    // right soft key leaves the game through 109.
                    case KEY_SOFT_LEFT: case KEY_NUM5:
                        changeState(102); break;
                    case KEY_SOFT_RIGHT:
                        changeState(109); break;
                }
            break;
            
            case 107:
                // From the scoreboard, the right soft key opens the quit question, the left soft
                // key replays a shot with the final-shot banner, and any other key continues to
                // the next kick.
                if(keyCode==KEY_SOFT_RIGHT)
                    changeState(108);
                else if(keyCode==KEY_SOFT_LEFT) {
                    finalShot = true;
                    changeState(104);
                }
                else if(keyCode!=0) {
                    finalShot = false;
                    changeState(102);
                }
            break;
            
            case 108:
                // The left soft key quits; the right soft key returns to the state that opened
                // this menu, because changeState recorded it in previousState.
                if(keyCode==KEY_SOFT_LEFT)
                    changeState(109);
                else if(keyCode==KEY_SOFT_RIGHT)
                    changeState(previousState);
            break;
            
            // On the winner screen, the left soft key replays a shot with the banner and any other
            // key ends the match.
            case 106:
                if(keyCode==KEY_SOFT_LEFT) {
                    finalShot = true;
                    changeState(104);
                }
                else if(keyCode!=0) {
                    finalShot = false;
                    changeState(109);
                }
            break;
            
            
            case 2:
                switch(keyCode) {
                    case KEY_NUM1: case KEY_NUM4: case KEY_NUM7:
                        choice = 0; break;
                    case KEY_NUM2: case KEY_NUM5: case KEY_NUM8:
                        choice = 1; break;
                    case KEY_NUM3: case KEY_NUM6: case KEY_NUM9:
                        choice = 2; break;
                }
            break;
            case 1:
                switch(keyCode) {
                    case KEY_NUM4: case KEY_LEFT:
                        sideSelector = 0; break;
                    case KEY_NUM6: case KEY_RIGHT:
                        sideSelector = 1; break;
                    case KEY_SOFT_LEFT: case KEY_NUM5:
                        changeState(2); break;
                    case KEY_SOFT_RIGHT:
                        changeState(9); break;
                }
            break;
            case 5:
                // On the stats screen, the right soft key opens the quit question and any other
                // key starts the next kick.
                if(keyCode==KEY_SOFT_RIGHT)
                    changeState(8);
                else if(keyCode!=0)
                    changeState(2);
            break;
            case 8:
                if(keyCode==KEY_SOFT_LEFT)
                    changeState(9);
                else if(keyCode==KEY_SOFT_RIGHT)
                    changeState(previousState);
            break;
            case 6:
                if(keyCode==KEY_SOFT_LEFT)
                    changeState(7);
                else if(keyCode==KEY_SOFT_RIGHT)
                    changeState(9);
            break;
            case 7:
                // Confirming on state 7 zeroes and saves the best record before showing the
                // results again; the right soft key returns without changes.
                if(keyCode==KEY_SOFT_LEFT) {
                    resetBest();
                    changeState(6);
                }
                else if(keyCode==KEY_SOFT_RIGHT)
                    changeState(6);
            break;
        }
        
        // Clearing here makes each key act on a single tick.
        keyCode = 0;
    }

    /**
     *  Paint the gaming canvas.
     * @param graphics Canvas to be painted.
     */
    public void paintScreen(Graphics graphics) {
        // Game screens show the off-screen buffer filled by tick; screens 1 and 2 draw their
        // cached images, if loaded.
        switch(screenState) {
            case 4:
            case 5:
            case 6:
                graphics.drawImage(buffer,0,0,Graphics.LEFT|Graphics.TOP);
            break;
            case 1:
                Image firstSplash = getImage(0);
                if (firstSplash!=null)
                    graphics.drawImage(firstSplash, 48, 32, Graphics.HCENTER|Graphics.VCENTER);
                break;
            case 2:
                Image secondSplash = getImage(1);
                if (secondSplash!=null)
                    graphics.drawImage(secondSplash, 0,0, 0);
            break;
        }
    }

    /**
     * Reads one record from ByteStorage. A missing store or record, or a record whose length
     * differs from defaultLength, yields a zero-filled array of defaultLength, so callers can
     * always index it.
     */
    private byte[] loadRecord(int id,int defaultLength) {
        byte[] data;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ByteStorage", false);
            data = recordStore.getRecord(id);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            data = new byte[defaultLength];
        }
        if (defaultLength!=data.length)
            data = new byte[defaultLength];
        return data;
    }
    
    /**
     * Writes data as the given record of ByteStorage, creating the store if needed. Errors are
     * swallowed, so a failed save is silent.
     */
    private void saveRecord(byte[] data,int id) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ByteStorage", true);
            // setRecord needs an existing record id, so 1-byte filler records are added until the
            // id exists; on an empty store with id 1, one record is added and then overwritten.
            while(recordStore.getNumRecords() < id)
               recordStore.addRecord(data, 0, 1);
            recordStore.setRecord(id, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * A stored 0 byte means true and any other byte means false, mirroring saveFlags. If the store
     * cannot be read, all flags default to true.
     */
    private boolean[] loadFlags(int recordID,int length) {
        boolean[] flags = new boolean[length];
        try {
            RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage", false);
            byte[] data = recordStore.getRecord(recordID);
            for(int i=0; i<length;i++)
                if(data[i]==0)
                    flags[i] = true;
            recordStore.closeRecordStore();
        } catch(Exception e) {
            // A record shorter than length throws mid-loop, and this branch then sets every flag
            // to true.
            for(int i=0; i<length;i++)
                flags[i] = true;
        }
        return flags;
    }
    
    /**
     * Encodes true as 0 and false as 1, so a stored {0,1,0} reads back as {true,false,true}.
     */
    private void saveFlags(boolean[] flags,int recordID) {
        byte[] data = new byte[flags.length];
        for(int i =0; i < flags.length; i++)
            data[i] = flags[i]?(byte)0:(byte)1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage", true);
            while(recordStore.getNumRecords() < recordID)
               recordStore.addRecord(data, 0, 1);
            recordStore.setRecord(recordID, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reads a little-endian 16-bit total length, then the remaining bytes. langData is set only if
     * the whole body arrives; any failure leaves it unchanged.
     */
    private void loadLanguage(String code) {
        InputStream inputStream = null;
        try {
            inputStream = getClass().getResourceAsStream("lang/"+code+".lng");
            
            byte[] data = new byte[2];
            inputStream.read(data,0,2);
            // The length includes the 2 header bytes, hence the minus 2. Adding 256 and taking
            // modulo 256 turns each signed byte into 0 to 255; for example, bytes 0x10 and 0x01
            // give 0x0110 = 272, so 270 bytes follow.
            int length = (((data[1]+256)%256)<<8|((data[0]+256)%256))-2;
            
            data = new byte[length];
            new DataInputStream(inputStream).readFully(data);
            langData = data;
        } catch(Exception e) {
        } finally {
            try {
                inputStream.close();
            } catch(Exception e) {}
        }
    }
    
    /**
     * Returns the text for a string id from langData, decoded per the encoding byte at index 0; an
     * unknown encoding or a decoding failure returns null.
     */
    public static String getString(int stringID) {
        int temp,lastIndex,beginIndex;
        // For string n, s = (n+1)*2. The start offset is the little-endian pair at s+1 and s+2,
        // and the end offset is the pair at s+3 and s+4, which is string n+1's start. For example,
        // string 0 reads its start from bytes 3 and 4 and its end from bytes 5 and 6.
        ++stringID;
        stringID=stringID*2;
        temp = langData[stringID+3];
        lastIndex = (((langData[stringID+4]+256)%256)<<8)|((temp+256)%256);
        temp = langData[stringID+1];
        beginIndex = (((langData[stringID+2]+256)%256)<<8)|((temp+256)%256);
        byte[] subarray = new byte[lastIndex-beginIndex];
        System.arraycopy(langData,beginIndex,subarray,0,subarray.length);
        // Encoding 0 is the platform default charset, 1 is 16-bit little-endian units, and 2 is
        // the modified UTF-8 read by DataInputStream.
        switch(langData[0]) {
            case 0: return new String(subarray, 0, subarray.length);
            case 1:
                StringBuffer buffer = new StringBuffer(subarray.length/2);
                // Pairs low byte then high byte into one char; an odd trailing byte is ignored.
                for(int i=0; i<subarray.length-1; i+=2) {
                    temp = subarray[i+1];
                    temp = (((temp+256)%256)<<8)|((subarray[i]+256)%256);
                    buffer.append((char)temp);
                }
            return buffer.toString();
            case 2:
                // readUTF expects a 2-byte big-endian length before the bytes, so one is prepended
                // here.
                byte[] data = new byte[subarray.length+2];
                data[0] = (byte)(subarray.length>>>8);
                data[1] = (byte)subarray.length;
                System.arraycopy(subarray,0,data,2,subarray.length);
                try {
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                    return dataInput.readUTF();
                } catch(Exception e) {
                break;
            }
        }
        return null;
    }
    
 
    /**
     * exitState must run while state still holds the old value, because it releases by that value.
     * Recording previousState between the two calls is what lets states 8 and 108 return.
     */
    public void changeState(int newState) {
        exitState();
        previousState = state;
        state = newState;
        enterState();
    }
    
    public void enterState() {
        updating = true;
        switch(state) {
            case 1:
                // Background for the side-selection screen, plus the two team sprites placed where
                // paintSideSelection draws its selection box.
                loadImage(12);
                
                loadSprite(1);
                loadSprite(4);
                
                getSprite(1).setFrame(0);
                getSprite(1).setPosition(16,23);
                getSprite(1).setVisible(true);
                
                getSprite(4).setFrame(0);
                getSprite(4).setPosition(56,23);
                getSprite(4).setVisible(true);
                
                sideSelector = 0;
            break;
            
            case 7:
                loadImage(12);
            break;
            
            case 2:
                loadImage(2);
                
                loadSprite(9);
                loadSprite(10);
                loadSprite(11);
                loadSprite(12);
                
                int j;
                // The three column markers use sprites 9 to 11 at x = 22, 42 and 62, all at y 7,
                // with frames 0 to 2.
                for(int i=0; i<3; i++) {
                    j = 9+i;
                    getSprite(j).setPosition(19+i*20+3,7);
                    getSprite(j).setFrame(i);
                    getSprite(j).setVisible(true);
                }
                
                loadCrowd();
                setCrowdMode(1);
                
                // Toggling here alternates kicker and keeper each round; sprite 12's frame shows
                // whose turn it is.
                playerTurn = !playerTurn;
                getSprite(12).setFrame(playerTurn?0:1);
                getSprite(12).setPosition(74,43);
                getSprite(12).setVisible(true);
                
                blinkCounter = 0;
                blinkOn = false;
                
                choice = -1;
            break;
            
            case 102:
                loadImage(2);
                
                loadSprite(9);
                loadSprite(10);
                loadSprite(11);
                loadSprite(12);
                
                for(int i=0; i<3; i++) {
                    j = 9+i;
                    getSprite(j).setPosition(19+i*20+3,7);
                    getSprite(j).setFrame(i);
                    getSprite(j).setVisible(true);
                }
                
                loadCrowd();
                setCrowdMode(1);
                
                playerTurn = !playerTurn;
                
                // In two-player mode, sprite 12 shows frame 0 while the kicker chooses; state 103
                // switches it to frame 1 for the keeper.
                getSprite(12).setFrame(0);
                getSprite(12).setPosition(74,43);
                getSprite(12).setVisible(true);
                
                blinkCounter = 0;
                blinkOn = false;
                
                choice = -1;
            break;
            
            case 103:
                getSprite(12).setFrame(1);
                
                blinkCounter = 0;
                blinkOn = false;
                
                choice = -1;
            break;
            
            case 3:
                loadSprite(0);
                
                // Which of the two sprite sets is loaded depends on which team is kicking.
                // exitState for states 4 and 105 tests the same condition to release the same set,
                // so playerTurn and sideSelector must not change in between.
                if(playerTurn&&sideSelector==0||!playerTurn&&sideSelector==1) {
                    loadSprite(7);
                    loadSprite(4);
                    loadSprite(5);
                    loadSprite(6);
                } else {
                    loadSprite(8);
                    loadSprite(1);
                    loadSprite(2);
                    loadSprite(3);
                }
                
                getSprite(0).setPosition(45,56);
                getSprite(0).setFrame(0);
                
                // The kicking team's side: sideSelector when the player kicks, the other side
                // otherwise. The cover animation uses the opposite side.
                int side = playerTurn?sideSelector:sideSelector^1;
                
                kicker.setSequence(side);
                keeper.setGroup(side^1);
                
                // Starts the ball path from the kick point (45,56) toward ballTarget and the
                // target. The last argument is true when the kick is not stopped.
                ball.launch(45,56,ballTarget[0],ballTarget[1],ballSpeed,ballWobble,!keeperGuessed);
                keeper.start(keeperSequence,keeperSpeed,keeperDelay);
                // 10 * 65536 is 10.0 in 16.16 fixed point.
                kicker.start(10*65536);
                setupResult();
                kickSoundPlayed = false;
            break;
            
            case 104:
                
                loadSprite(0);
                
                if(playerTurn&&sideSelector==0||!playerTurn&&sideSelector==1) {
                    loadSprite(7);
                    loadSprite(4);
                    loadSprite(5);
                    loadSprite(6);
                } else {
                    loadSprite(8);
                    loadSprite(1);
                    loadSprite(2);
                    loadSprite(3);
                }
                
                getSprite(0).setPosition(45,56);
                getSprite(0).setFrame(0);
                
                side = playerTurn?sideSelector:sideSelector^1;
                
                kicker.setSequence(side);
                keeper.setGroup(side^1);
                
                ball.launch(45,56,ballTarget[0],ballTarget[1],ballSpeed,ballWobble,!keeperGuessed);
                keeper.start(keeperSequence,keeperSpeed,keeperDelay);
                kicker.start(10*65536);
                // A final shot comes from states 106 or 107, after exitState for 105 has unloaded
                // the crowd, so the crowd is reloaded; from 103 the crowd is still loaded.
                if(finalShot)
                    loadCrowd();
                setCrowdMode(2);
                setupResult();
                kickSoundPlayed = false;
            break;
            
            case 4:
                // Sound 2 plays when the player succeeded (scored while kicking, or the guess
                // matched while keeping), and sound 3 plays otherwise.
                if(playerTurn&&!keeperGuessed||!playerTurn&&keeperGuessed) {
                    if(settings[0])try{sound.play(2);}catch(Exception e){}
                } else {
                    if(settings[0])try{sound.play(3);}catch(Exception e){}
                }
                // Vibrates for 250 ms at level 50 if vibration is enabled; failures are swallowed.
                if(settings[1])try{DeviceControl.startVibra(50,250);}catch(Exception e){}
            break;
            
            case 105:
                // In two-player mode, sound 3 plays for a stopped kick and sound 2 for a goal.
                if(keeperGuessed) {
                    if(settings[0])try{sound.play(3);}catch(Exception e){}
                } else {
                    if(settings[0])try{sound.play(2);}catch(Exception e){}
                }
                if(settings[1])try{DeviceControl.startVibra(50,250);}catch(Exception e){}
            break;
            
            case 5:
                loadImage(12);
            break;
            
            case 101:
                loadImage(12);
                
                loadSprite(1);
                loadSprite(4);
                
                getSprite(1).setFrame(0);
                getSprite(1).setPosition(16,23);
                getSprite(1).setVisible(true);
                
                getSprite(4).setFrame(0);
                getSprite(4).setPosition(56,23);
                getSprite(4).setVisible(true);
                
                sideSelector = 0;
            break;
            
            case 6:
                loadImage(12);
            break;
            
            case 107:
                loadImage(12);
                
                // Sprites 16 to 20 show the left row at y 12 and sprites 21 to 25 the right row at
                // y 36, 17 pixels apart. Frame 1 marks a scored kick.
                for(int i=0; i<5; i++) {
                    int id = 16+i;
                    loadSprite(id);
                    getSprite(id).setFrame(shotHistory[0][i]);
                    getSprite(id).setPosition(7+i*17,12);
                    getSprite(id).setVisible(true);
                    
                    id = 21+i;
                    loadSprite(id);
                    getSprite(id).setFrame(shotHistory[1][i]);
                    getSprite(id).setPosition(7+i*17,36);
                    getSprite(id).setVisible(true);
                }
                
                loadSprite(26);
                getSprite(26).setPosition(0,49);
                getSprite(26).setVisible(true);
                
                blinkCounter = 0;
                blinkOn = false;
            break;
            
            case 108:
                loadImage(12);
            break;
            
            case 106:
                loadImage(12);
                
                int spriteId;
                // Shows the winning team's sprite: sprite 1 when the winning side is the one in
                // sideSelector, sprite 4 otherwise.
                if(winner==1&&sideSelector==0||winner==2&&sideSelector==1) {
                    spriteId = 1;
                } else {
                    spriteId = 4;
                }
                loadSprite(spriteId);
                getSprite(spriteId).setFrame(0);
                getSprite(spriteId).setPosition(36,14);
                getSprite(spriteId).setVisible(true);
                
                loadSprite(26);
                getSprite(26).setPosition(0,49);
                getSprite(26).setVisible(true);
            break;
            
            case 8:
                loadImage(12);
            break;
            
            case 9:
                // Quitting single-player mode saves the best record again before leaving for
                // screen 3.
                saveBest();
                setScreen(3);
                started = false;active = false;
            break;
            case 109:
                setScreen(3);
                started = false;active = false;
            break;
        }
        updating = false;
    }
    
    /**
     * Releases what enterState loaded for the state being left. For the choosing states, it also
     * settles the kick's outcome and precomputes the animation parameters.
     */
    private void exitState() {
        switch(state) {
            case 1:
                releaseImage(12);
                releaseSprite(1);
                releaseSprite(4);
            break;
            
            case 2:
                releaseSprite(9);
                releaseSprite(10);
                releaseSprite(11);
                releaseSprite(12);
                
                // One random bit decides whether the guess matched, so each kick is an even
                // chance.
                keeperGuessed =(random.nextInt()&1)>0;
                
                if(playerTurn) {
                    // Player kicks. A matching guess puts the keeper on the kicked column;
                    // otherwise a random other column is used and a goal is counted.
                    shooterSide = choice;
                    if(keeperGuessed)
                        keeperSide = shooterSide;
                     else {
                        keeperSide = (shooterSide+randomRange(1,2))%3;
                        ++goals;
                    }
                }else{
                    keeperSide = choice;
                    if(keeperGuessed) {
                        shooterSide = keeperSide;
                        ++goals;
                    } else {
                        shooterSide = (keeperSide+randomRange(1,2))%3;
                    }
                }
                ++shots;
                // Integer percent done in 16.16: for example, goals 3 and shots 4 give
                // (196608*100/4)>>16 = 75.
                percent = ((goals<<16)*100/shots)>>16;

                // A new best needs at least one goal and either a higher percent or the same
                // percent over more shots; it is saved immediately.
                if(goals>0&&(percent>bestPercent||(percent==bestPercent&&shots>bestShots))) {
                    newBest = true;
                    bestGoals = goals;
                    bestShots = shots;
                    bestPercent = percent;
                    saveBest();
                } else
                    newBest = false;
                
                ballSpeed = randomRange(3,16);
                // Both bounds are -12, so ballWobble is always -12.
                ballWobble = randomRange(-12,-12);

                if(keeperGuessed) {
                    // keeper guessed correctly
                    int variant = randomRange(0,2);
                    // keeperSequence = column*3 + a random 0 to 2, giving 0 to 8.
                    keeperSequence = keeperSide*3+variant;

                    // findBall fills ballTarget and returns the time value used below.
                    int time = keeper.findBall(keeperSequence,ballTarget);
                    
                    /* calculate the goalie distance from the initial ball position */
                    int dist = ball.distance(45,56,ballTarget[0],ballTarget[1]);

                    // dist divided by ballSpeed is taken as a whole number, then time*20 is
                    // divided by it and shifted to 16.16. For example, time 6, dist 40 and
                    // ballSpeed 8 give 40/8 = 5, 120/5 = 24, so keeperSpeed is 24.0.
                    keeperSpeed = (time*20/(((dist<<16)/ballSpeed)>>16))<<16;
                    
                    // Speed is held to at least 6.0. The delay then covers the extra: with time 1,
                    // dist 40 and ballSpeed 8, keeperSpeed first comes out as 4.0, is raised to
                    // 6.0, and keeperDelay = 40*(393216/8) - (20<<16) = 655360, which is 10.0.
                    if(keeperSpeed<393216) { // 6.0 in 16.16 fixed point
                        keeperSpeed = 393216; // 6.0 in 16.16 fixed point
                        keeperDelay= dist*(keeperSpeed/ballSpeed)-(time*20<<16);
                    } else
                        keeperDelay = 0;
                } else {
                    // keeper guessed wrong
                    int variant = randomRange(0,2);
                    // Sends the cover animation to the kicked column at one of three heights (y 4,
                    // 11 or 18), using the same 20-pixel column spacing as sprites 9 to 11.
                    ballTarget[0] = 19+shooterSide*20+8;
                    ballTarget[1] = 3+variant*7+1;
                    
                    variant = randomRange(0,2);
                    keeperSequence = keeperSide*3+variant;

                    // A random speed from 6.0 to 20.0 in 16.16.
                    keeperSpeed = randomRange(6,20)<<16;
                    keeperDelay = 0;
                }
            break;
            
            case 103:

                releaseSprite(9);
                releaseSprite(10);
                releaseSprite(11);
                releaseSprite(12);
                
                // Different columns mean a goal, credited to whichever side is kicking this round;
                // shots still holds the pre-increment count used for the history column.
                if(shooterSide!=keeperSide) {
                    keeperGuessed = false;
                    if(playerTurn) {
                        ++leftWins;
                        shotHistory[0][(shots%10)/2] = 1; 
                    } else {
                        ++rightWins;
                        shotHistory[1][(shots%10)/2] = 1;
                    }
                } else {
                    keeperGuessed = true;
                }
                
                ++shots;
                
                // The winner is only decided once shots reaches 10. After that, each kick rechecks
                // and stops at the first lead, and equal totals leave winner at 0.
                if(shots>=10) {
                    // When shots becomes 11, 21 and so on, the history grid is cleared.
                    if(shots%10==1)
                        clearShotHistory();
                    if(leftWins>rightWins)
                        winner = 1;
                    else if(rightWins>leftWins)
                        winner = 2;
                }
                
                ballSpeed = randomRange(3,16);
                ballWobble = randomRange(-12,-12);
                
                if(keeperGuessed) {
                    // keeper guessed correctly
                    int variant = randomRange(0,2);
                    keeperSequence = keeperSide*3+variant;

                    int time = keeper.findBall(keeperSequence,ballTarget);
                    
                    /* calculate the goalie distance from the initial ball position */
                    int dist = ball.distance(45,56,ballTarget[0],ballTarget[1]);

                    keeperSpeed = (time*20/(((dist<<16)/ballSpeed)>>16))<<16;
                    
                    if(keeperSpeed<393216) { // 6.0 in 16.16 fixed point
                        keeperSpeed = 393216; // 6.0 in 16.16 fixed point
                        keeperDelay= dist*(keeperSpeed/ballSpeed)-(time*20<<16);
                    } else
                        keeperDelay = 0;
                } else {
                    // keeper guessed wrong
                    int variant = randomRange(0,2);
                    ballTarget[0] = 19+shooterSide*20+8;
                    ballTarget[1] = 3+variant*7+1;
                    
                    variant = randomRange(0,2);
                    keeperSequence = keeperSide*3+variant;

                    keeperSpeed = randomRange(6,20)<<16;
                    keeperDelay = 0;
                }
                
            break;
            
            case 4:
                releaseSprite(0);
                if(playerTurn&&sideSelector==0||!playerTurn&&sideSelector==1) {
                    releaseSprite(7);
                    releaseSprite(4);
                    releaseSprite(5);
                    releaseSprite(6);
                } else {
                    releaseSprite(8);
                    releaseSprite(1);
                    releaseSprite(2);
                    releaseSprite(3);
                }
                // resultSprite was chosen by setupResult when the shot began.
                releaseSprite(resultSprite);
                unloadCrowd();
            break;
            
            case 105:
                releaseSprite(0);
                if(playerTurn&&sideSelector==0||!playerTurn&&sideSelector==1) {
                    releaseSprite(7);
                    releaseSprite(4);
                    releaseSprite(5);
                    releaseSprite(6);
                } else {
                    releaseSprite(8);
                    releaseSprite(1);
                    releaseSprite(2);
                    releaseSprite(3);
                }
                releaseSprite(resultSprite);
                unloadCrowd();
            break;
            
            case 5:
                releaseImage(12);
            break;
            
            case 6:
                releaseImage(12);
            break;
            
            case 7:
                releaseImage(12);
            break;
            
            case 8:
                releaseImage(12);
            break;
            
            case 101:
                releaseImage(12);
                releaseSprite(1);
                releaseSprite(4);
            break;
            
            case 106:
                releaseImage(12);
                if(winner==1&&sideSelector==0||winner==2&&sideSelector==1)
                    releaseSprite(1);
                else
                    releaseSprite(4);
                // With finalShot set, sprite 26 stays loaded because state 104 goes on to blink
                // it.
                if(!finalShot)
                    releaseSprite(26);
            break;
            
            case 107:
                releaseImage(12);
                // Releases the ten scoreboard sprites 16 to 25 loaded in enterState.
                for(int i=0; i<10; i++)
                    releaseSprite(16+i);
                if(!finalShot)
                    releaseSprite(26);
            break;
            
            case 108:
                releaseImage(12);
            break;
        }
    }
    
    /**
     * Per-tick logic for the current state, run after input and before painting; each case moves
     * to the next state once its condition holds.
     */
    private void updateState() {
        
        switch(state) {
            
            case 102:
                animateCrowd();blink8();
                // The kicker's column is fixed first, then state 103 collects the keeper's;
                // exitState for 103 compares the two.
                if(choice!=-1) {
                    shooterSide = choice;
                    choice = -1;
                    changeState(103);
                }
            break;
            
            case 103:
                animateCrowd();blink8();
                if(choice!=-1) {
                    keeperSide = choice;
                    choice = -1;
                    changeState(104);
                }
            break;
            
            case 104:
                // The shot only moves after the kicker reports isVibrated. The kick sound
                // plays once, guarded by kickSoundPlayed.
                kicker.update();
                    
                if (kicker.isVibrated()) {
                        
                    if(!kickSoundPlayed) {
                        if(settings[0])try{sound.play(1);}catch(Exception e){}
                        kickSoundPlayed = true;
                    }
                    
                    ball.update();
                    keeper.update();
                }
                
                // When the guess matched and the ball has stopped flying, the ball is redrawn at
                // the x and y that the cover animation's entry reports, unless either value is 0.
                if(keeperGuessed&&!ball.isFlying()) {
                    int ballX = keeper.getBallX();
                    int ballY = keeper.getBallY();
                    if(ballX!=0&&ballY!=0)
                        ball.setPosition(ballX,ballY);
                }
                animateCrowd();
                if(finalShot)
                    blink6();
                // The cover animation finishing ends the shot phase.
                if (keeper.isFinished())
                    changeState(105);
            break;
            
            case 105:
                ball.update();
                keeper.update();
                kicker.update();
                animateCrowd();
                if(finalShot)
                    blink6();
                // framesLeft is decremented inside animateResult during painting, so this check
                // sees the count from the previous tick.
                if(framesLeft==0) {
                    if(winner>0)
                        changeState(106);
                    else
                        changeState(107);
                }
            break;
            
            case 107:
                blink6();
            break;
            
            case 106:
                blink6();
            break;
            
            case 2:
                animateCrowd();blink8();
                if(choice!=-1)
                    changeState(3);
            break;
            
            case 3:
                kicker.update();
                    
                if (kicker.isVibrated()) {
                        
                    if(!kickSoundPlayed) {
                        if(settings[0])try{sound.play(1);}catch(Exception e){}
                        kickSoundPlayed = true;
                    }
                    
                    ball.update();
                    keeper.update();
                }
                
                if(keeperGuessed&&!ball.isFlying()) {
                    int ballX = keeper.getBallX();
                    int ballY = keeper.getBallY();
                    if(ballX!=0&&ballY!=0)
                        ball.setPosition(ballX,ballY);
                }
                animateCrowd();
                if (keeper.isFinished())
                    changeState(4);
            break;
            
            case 4:
                ball.update();
                keeper.update();
                kicker.update();
                animateCrowd();
                if(framesLeft==0)
                    changeState(5);
            break;
        }
    }
    
    /**
     * Paints the current state into the off-screen buffer, background first, then crowd,
     * characters and overlays. Null checks let a missing image or sprite be skipped.
     */
    private void paintState(Graphics g) {
        switch(state) {
            case 8:
                paintQuitQuestion(g);
            break;
            case 1:
                paintSideSelection(g);
            break;
            case 2:
                Image image = getImage(2);
                if (image!=null)
                    g.drawImage(image,0,0,0);
                paintCrowd(g);
                ClippedSprite  sprite = getSprite(9);
                if (sprite!=null)
                    sprite.paint(g);
                sprite = getSprite(10);
                if (sprite!=null)
                    sprite.paint(g);
                sprite = getSprite(11);
                if (sprite!=null)
                    sprite.paint(g);
                if(blinkOn) {
                    sprite = getSprite(12);
                    if (sprite!=null)
                        sprite.paint(g);
                }
            break;
            case 3:
                image = getImage(2);
                if (image!=null)
                    g.drawImage(image,0,0,0); 
                paintCrowd(g);
                keeper.paint(g);
                ball.paint(g);
                kicker.paint(g);
            break;
            case 4:
                image = getImage(2);
                if (image!=null)
                    g.drawImage(image,0,0,0); 
                paintCrowd(g);
                keeper.paint(g);
                ball.paint(g);
                kicker.paint(g);
                // The result animation advances as it is painted, so it only progresses in
                // states 4 and 105.
                animateResult(g);
            break;
            case 5:
                paintStats(g);
            break;
            case 6:
                paintResults(g);
            break;
            case 7:
                paintResetQuestion(g);
            break;
            case 101:
                paintSideSelection(g);
            break;
            case 102:
                image = getImage(2);
                if (image!=null)
                    g.drawImage(image,0,0,0);
                
                paintCrowd(g);
                
                sprite = getSprite(9);
                if (sprite!=null)
                    sprite.paint(g);
                
                sprite = getSprite(10);
                if (sprite!=null)
                    sprite.paint(g);
                
                sprite = getSprite(11);
                if (sprite!=null)
                    sprite.paint(g);
                
                if(blinkOn) {
                    sprite = getSprite(12);
                    if (sprite!=null)
                        sprite.paint(g);
                }
                
                g.setColor(0x064089);
                // Names the side currently choosing: the kicker in 102, and the reverse in 103.
                int stringID = playerTurn?15:16;
                g.drawString(getString(stringID), 48, (65-fontHeight)/2, Graphics.HCENTER|Graphics.TOP);
            break;
            
            case 103:
                image = getImage(2);
                if (image!=null)
                    g.drawImage(image,0,0,0);
                
                paintCrowd(g);
                
                sprite = getSprite(9);
                if (sprite!=null)
                    sprite.paint(g);
                
                sprite = getSprite(10);
                if (sprite!=null)
                    sprite.paint(g);
                
                sprite = getSprite(11);
                if (sprite!=null)
                    sprite.paint(g);
                
                if(blinkOn) {
                    sprite = getSprite(12);
                    if (sprite!=null)
                        sprite.paint(g);
                }
                
                g.setColor(0x064089);
                stringID = !playerTurn?15:16;
                g.drawString(getString(stringID), 48, (65-fontHeight)/2, Graphics.HCENTER|Graphics.TOP);
            break;
            case 104:
                image = getImage(2);
                if (image!=null)
                    g.drawImage(image,0,0,0); 
                paintCrowd(g);
                keeper.paint(g);
                ball.paint(g);
                kicker.paint(g);
                
                // The final-shot banner, sprite 26, blinks only when finalShot is set.
                if(finalShot&&blinkOn) {
                    sprite = getSprite(26);
                    if (sprite!=null)
                        sprite.paint(g);
                }
            break;
            case 105:
                image = getImage(2);
                if (image!=null)
                    g.drawImage(image,0,0,0); 
                paintCrowd(g);
                keeper.paint(g);
                ball.paint(g);
                kicker.paint(g);
                animateResult(g);
                if(finalShot&&blinkOn) {
                    sprite = getSprite(26);
                    if (sprite!=null)
                        sprite.paint(g);
                }
            break;
            case 106:
                paintWinner(g);
                if(blinkOn) {
                    sprite = getSprite(26);
                    if (sprite!=null)
                        sprite.paint(g);
                }
            break;
            case 107:
                paintScoreboard(g);
                if(blinkOn) {
                    sprite = getSprite(26);
                    if (sprite!=null)
                        sprite.paint(g);
                }
            break;
            case 108:
                paintQuitQuestion(g);
            break;
        }
    }
    
    /**
     * Shows this game's shots, goals and percent, with a new-best line when set. The values are
     * aligned in a column just right of the widest of the three labels.
     */
    private void paintStats(Graphics g) {
        Image image = getImage(12);
        if (image!=null)
            g.drawImage(image,0,0,0);

        g.setColor(0xFBC603);
        
        int sy = 2;
        g.drawString(getString(23), 48, sy, Graphics.HCENTER|Graphics.TOP);
        sy+=fontHeight;
        if(newBest) {
            g.drawString(getString(10), 48, sy, Graphics.HCENTER|Graphics.TOP);
            sy+=fontHeight;
        }
        sy+=fontHeight/2;
        String shotsLabel = getString(19);
        String goalsLabel = getString(20);
        String rateLabel = getString(6);
        // The value column starts at the widest label's width, so every label fits whichever
        // language is loaded.
        int maxSize = Math.max(font.stringWidth(shotsLabel),Math.max(font.stringWidth(goalsLabel),font.stringWidth(rateLabel)));
        g.drawString(shotsLabel, 5, sy, 0);
        g.drawString(" "+shots, 5+maxSize, sy, 0);
        sy+=fontHeight;
        g.drawString(goalsLabel, 5, sy, 0);
        g.drawString(" "+goals, 5+maxSize, sy, 0);
        sy+=fontHeight;
        g.drawString(rateLabel, 5, sy, 0);
        g.drawString(" "+percent+"%", 5+maxSize, sy, 0);

        // A labelled box in the bottom-right corner.
        drawLabel(g,getString(17), 96, 65, Graphics.RIGHT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
    }
    
    /**
     * The same layout as paintStats, but with the stored best values, and labels in both bottom
     * corners.
     */
    private void paintResults(Graphics g) {
        Image image = getImage(12);
        if (image!=null)
            g.drawImage(image,0,0,0);

        g.setColor(0xFBC603);
        
        int sy = 2;
        g.drawString(getString(5), 48, sy, Graphics.HCENTER|Graphics.TOP);
        sy+=fontHeight;
        sy+=fontHeight/2;
        String shotsLabel = getString(19);
        String goalsLabel = getString(20);
        String rateLabel = getString(6);
        int maxSize = Math.max(font.stringWidth(shotsLabel),Math.max(font.stringWidth(goalsLabel),font.stringWidth(rateLabel)));
        g.drawString(shotsLabel, 5, sy, 0);
        g.drawString(" "+bestShots, 5+maxSize, sy, 0);
        sy+=fontHeight;
        g.drawString(goalsLabel, 5, sy, 0);
        g.drawString(" "+bestGoals, 5+maxSize, sy, 0);
        sy+=fontHeight;
        g.drawString(rateLabel, 5, sy, 0);
        g.drawString(" "+bestPercent+"%", 5+maxSize, sy, 0);
        
        drawLabel(g,getString(2), 0, 65, Graphics.LEFT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
        drawLabel(g,getString(1), 96, 65, Graphics.RIGHT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
    }
    
    /**
     * Reset question with boxed labels in both bottom corners, mirroring the two soft keys handled for
     * state 7.
     */
    private void paintResetQuestion(Graphics g) {
        Image image = getImage(12);
        if (image!=null)
            g.drawImage(image,0,0,0);

        g.setColor(0xFBC603);
        
        int sy = 2;
        g.drawString(getString(5), 48, sy, Graphics.HCENTER|Graphics.TOP);
        sy+=fontHeight;
        g.drawString(getString(2), 48, sy, Graphics.HCENTER|Graphics.TOP);
        sy+=fontHeight*2;
        g.drawString(getString(0), 48, sy, Graphics.HCENTER|Graphics.TOP);
        
        drawLabel(g,getString(27), 0, 65, Graphics.LEFT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
        drawLabel(g,getString(11), 96, 65, Graphics.RIGHT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
    }

    /**
     * Quit question with boxed labels in both bottom corners, mirroring the two soft keys handled
     * for states 8 and 108.
     */
    private void paintQuitQuestion(Graphics g) {
        Image image = getImage(12);
        if (image!=null)
            g.drawImage(image,0,0,0);
        
        g.setColor(0xFBC603);
        
        int sy = 2;
        g.drawString(getString(17), 48, sy, Graphics.HCENTER|Graphics.TOP);
        sy+=fontHeight*2;
        g.drawString(getString(0), 48, sy, Graphics.HCENTER|Graphics.TOP);
        
        drawLabel(g,getString(27), 0, 65, Graphics.LEFT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
        drawLabel(g,getString(11), 96, 65, Graphics.RIGHT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
    }
    
    /**
     * Draws a bordered, filled box around the string, positioned by the anchor bits. For example,
     * with RIGHT|BOTTOM at (96,65), a 30-pixel string and fontHeight 10 start at (63,52), and the
     * border reaches x 95 and y 64, inside the buffer.
     */
    private void drawLabel(Graphics g,String string,int sx,int sy,int flag,int fontColour,int borderColour,int backColour) {
        int stringWidth = font.stringWidth(string);
        if((flag&Graphics.RIGHT)>0)
            sx-=stringWidth+3;
        else if((flag&Graphics.HCENTER)>0)
            sx-=(stringWidth+3)/2;
        if((flag&Graphics.BOTTOM)>0)
            sy-=fontHeight+3;
        else if((flag&Graphics.VCENTER)>0)
            sy-=(fontHeight+3)/2;
        g.setColor(borderColour);
        g.drawRect(sx, sy, stringWidth+2, fontHeight+2);
        g.setColor(backColour);
        g.fillRect(sx+1, sy+1, stringWidth+1, fontHeight+1);
        g.setColor(fontColour);
        g.drawString(string, sx+2, sy+2, 0);
    }
    
    /**
     * Row labels sit just above the two sprite rows that enterState placed at y 12 and 36.
     */
    private void paintScoreboard(Graphics g) {
        Image image = getImage(12);
        if (image!=null)
            g.drawImage(image,0,0,0);

        g.setColor(0xFBC603);
        
        int sy = 12-fontHeight;
        g.drawString(getString(15), 7, sy, 0);
        sy = 36-fontHeight;
        g.drawString(getString(16), 7, sy, 0);
        
        for(int i=0; i<10; i++) {
            ClippedSprite sprite = getSprite(16+i);
            if (sprite!=null)
                sprite.paint(g);
        }
        
        drawLabel(g,getString(17), 96, 65, Graphics.RIGHT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
    }
    
    /**
     * Clears both sides' history rows.
     */
    private void clearShotHistory() {
        for(int i=0; i<5; i++) {
            shotHistory[0][i] = 0;
            shotHistory[1][i] = 0;
        }
    }
    
    public void paintWinner(Graphics g) {
        Image image = getImage(12);
        if (image!=null)
            g.drawImage(image,0,0,0);

        g.setColor(0xFBC603);
        
        int sy = 2;
        g.drawString(getString(26), 48, sy, Graphics.HCENTER|Graphics.TOP);
        
        // Shows the same sprite that enterState for 106 loaded, by the same test.
        if(winner==1&&sideSelector==0||winner==2&&sideSelector==1) {
            ClippedSprite sprite = getSprite(1);
            if (sprite!=null)
                sprite.paint(g);
        } else {
            ClippedSprite sprite = getSprite(4);
            if (sprite!=null)
                sprite.paint(g);
        }
        
        int id = winner==1?15:16;
        
        g.drawString(getString(id), 48, 33, Graphics.HCENTER|Graphics.TOP);
    }

    /**
     * Side-selection screen: both team sprites with a box drawn around the selected one.
     */
    private void paintSideSelection(Graphics g) {
        Image image = getImage(12);
        if (image!=null)
            g.drawImage(image,0,0,0);

        g.setColor(0xFBC603);
        
        int sy = 2;
        g.drawString(getString(21), 48, sy, Graphics.HCENTER|Graphics.TOP);
        
        ClippedSprite sprite = getSprite(1);
        if (sprite!=null)
            sprite.paint(g);
     
        sprite = getSprite(4);
        if (sprite!=null)
            sprite.paint(g);
        
        // The box matches the sprite positions set in enterState: (16,23) for side 0 and (56,23)
        // for side 1.
        if(sideSelector==0)
            g.drawRect(16,23,24,19);
        else
            g.drawRect(56,23,24,19);
        
        drawLabel(g,getString(1), 96, 65, Graphics.RIGHT|Graphics.BOTTOM,0xFBC603,0xFBC603,0x064089);
    }
    
    /**
     * Picks the result sprite and resets its frame sweep. Sprite 13 is used for a
     * single-player goal by the player or any two-player goal, 14 for a single-player computer
     * kick that the player stopped, and 15 otherwise.
     */
    private void setupResult() {
        if(screenState==4&&playerTurn&&!keeperGuessed||(screenState==5&&!keeperGuessed)) {
            resultSprite = 13;
            loadSprite(resultSprite);
            getSprite(13).setPosition(0,26);
        } else if(screenState==4&&!playerTurn&&keeperGuessed) {
            resultSprite = 14;
            loadSprite(resultSprite);
            getSprite(14).setPosition(0,23);
        } else {
            resultSprite = 15;
            loadSprite(resultSprite);
            getSprite(15).setPosition(0,26);
        }
        getSprite(resultSprite).setVisible(true);
        // The sweep starts on frame 2 and is set for three full passes.
        frameIndex = 2;
        frameTicks = 1;
        framesLeft = 3;
        frameUp = true;
    }
    
    /**
     * Paints the current frame, then advances the sweep. Each frame holds for two paints, and
     * frames run 2 to 0 and back to 2; one pass takes 12 paints, and each return to 2 decrements
     * framesLeft.
     */
    private void animateResult(Graphics g) {
        getSprite(resultSprite).setFrame(frameIndex);
        ClippedSprite sprite = getSprite(resultSprite);
        if (sprite!=null)
            sprite.paint(g);
        --frameTicks;
        if(frameTicks<0) {
            frameTicks = 1;
            if(frameUp) {
                --frameIndex;
                if(frameIndex<0) {
                    frameIndex = 0;
                    frameUp = false;
                }
            } else {
                ++frameIndex;
                if(frameIndex>=3) {
                    frameIndex = 2;
                    frameUp = true;
                    --framesLeft;
                }
            }
        }
    }

    /**
     * Toggles on ticks 0, 8, 16 and so on. Because the counter starts at 0, the first call turns
     * blinkOn on.
     */
    private void blink8() {
        if(blinkCounter%8==0)
            blinkOn =! blinkOn;
        ++blinkCounter;
    }
    
    /**
     * Same as blink8 with a six-tick period.
     */
    private void blink6() {
        if(blinkCounter%6==0)
            blinkOn =! blinkOn;
        ++blinkCounter;
    }
    
    /**
     * Crowd sprites use ids 27 to 30, one for each six-int block of crowdAnim.
     */
    private void loadCrowd() {
        int offset = 27;
        for(int i=0; i<4; i++) {
            loadSprite(offset);
            ++offset;
        }
    }
    
    private void unloadCrowd() {
        int offset = 27;
        for(int i=0; i<4; i++) {
            releaseSprite(offset);
            ++offset;
        }
    }
    
    /**
     * Needs loadCrowd first, because it positions sprites 27 to 30. Mode 0 freezes every sprite on
     * frame 0 with step 0. Mode 1 randomises frame, countdown, step and direction. Mode 2 staggers
     * countdowns by 8 with step 3, so the sprites move in a wave.
     */
    private void setCrowdMode(int mode) {
        int animOffset = 0;
        int offset = 27;
        for(int i=0; i<4; i++) {
            switch(mode) {
                case 0:
                    crowdAnim[animOffset+2] = 0;
                    crowdAnim[animOffset+3] = 10;
                    crowdAnim[animOffset+4] = 0;
                    crowdAnim[animOffset+5] = 0;
                break;
                case 1:
                    crowdAnim[animOffset+2] = randomRange(0,2);
                    crowdAnim[animOffset+3] = randomRange(0,20);
                    crowdAnim[animOffset+4] = randomRange(1,4);
                    crowdAnim[animOffset+5] = randomRange(0,1);
                break;
                case 2:
                    crowdAnim[animOffset+2] = 0;
                    crowdAnim[animOffset+3] = i*8;
                    crowdAnim[animOffset+4] = 3;
                    crowdAnim[animOffset+5] = 0;
                break;
            }
            getSprite(offset).setPosition(crowdAnim[animOffset],crowdAnim[animOffset+1]);
            getSprite(offset).setFrame(crowdAnim[animOffset+2]);
            getSprite(offset).setVisible(true);
            
            animOffset+=6;
            ++offset;
        }
    }
    
    /**
     * Each tick subtracts the step from the countdown. At 0 or below, the countdown resets to 10
     * and the frame moves one step in its direction; for example, step 3 from 10 gives 7, 4, 1,
     * -2, so the frame changes on the fourth tick.
     */
    private void animateCrowd() {
        int animOffset = 0;
        int offset = 27;
        for(int i=0; i<4; i++) {
            crowdAnim[animOffset+3]-=crowdAnim[animOffset+4];
            if(crowdAnim[animOffset+3]<=0) {
                crowdAnim[animOffset+3] = 10;
                // Frames bounce between 0 and 2. Reaching an end flips the direction without
                // changing the frame that time, so end frames are held for an extra period.
                if(crowdAnim[animOffset+5]==0) {
                    if(crowdAnim[animOffset+2]<2)
                        ++crowdAnim[animOffset+2];
                    else
                        crowdAnim[animOffset+5] = 1;
                } else {
                    if(crowdAnim[animOffset+2]>0)
                        --crowdAnim[animOffset+2];
                    else 
                        crowdAnim[animOffset+5] = 0;
                }
            }
            getSprite(offset).setPosition(crowdAnim[animOffset],crowdAnim[animOffset+1]);
            getSprite(offset).setFrame(crowdAnim[animOffset+2]);
            
            animOffset+=6;
            ++offset;
        }
    }
    
    private void paintCrowd(Graphics g) {
        int offset = 27;
        for(int i=0; i<4; i++) {
            ClippedSprite sprite = getSprite(offset);
            if(sprite!=null)
                sprite.paint(g);
            ++offset;
        }
    }

    /**
     * Zeroes the best record in memory and in storage.
     */
    private void resetBest() {
        bestGoals = 0;
        bestShots = 0;
        bestPercent = 0;
        saveBest();
    }
    
    /**
     * Stores goals, shots and percent as three big-endian 16-bit values in ByteStorage record 1;
     * only the low 16 bits of each are kept.
     */
    private void saveBest() {
        byte[] data = new byte[6];
        
        data[0] = (byte)((bestGoals>>>8)&0xff);
        data[1] = (byte)(bestGoals&0xff);
        
        data[2] = (byte)((bestShots>>>8)&0xff);
        data[3] = (byte)(bestShots&0xff);
        
        data[4] = (byte)((bestPercent>>>8)&0xff);
        data[5] = (byte)(bestPercent&0xff);
        
        saveRecord(data,1);
    }
    
    /**
     * A missing or wrong-length record comes back as six zero bytes, so everything starts at 0.
     */
    private void loadBest() {
        byte[] data = loadRecord(1,6);
        
        // High byte shifted left by 8 plus the low byte; for example, bytes 0x01 and 0x2C give
        // 300.
        bestGoals = (((data[0]+256)%256)<<8)|((data[1]+256)%256);
        bestShots = (((data[2]+256)%256)<<8)|((data[3]+256)%256);
        bestPercent = (((data[4]+256)%256)<<8)|((data[5]+256)%256);
    }

    /**
     *  Loads an Image. Does not assign if the image has already been loaded.
     * @param id ID of the image
     */
    public static void loadImage(int id) {
        if (images[id] == null) {
            try {
                 // Image id n loads resource /images/(n+1).png; for example, id 12 reads
                 // /images/13.png. Failures are swallowed and leave the slot null, which every
                 // getImage caller checks.
                 images[id] = Image.createImage("/images/"+(id+1)+".png");
            } catch (Exception e) {}
        }
    }
    
    /** 
     * @param id ID of the image
     * @return Image assigned with an ID
     */
    public static Image getImage(int id) {
        return images[id];
    }

    /**
     *  Release an Image
     * @param id ID of the Image
     */
    public static void releaseImage(int id) {
        // Only clears the cache slot; a later loadImage reads the resource again.
        images[id] = null;
    }

    /**
     * Loads a ClippedSprite from the ClippedSprite table. Does not do anything if the ClippedSprite has already been loaded.
     * @param id ID of the sprite
     */
    public static void loadSprite(int id) {
        // Does nothing if the sprite is already built, so repeated loadSprite calls across states
        // are harmless.
        if(sprites[id]==null) {
            /* Get the graphics & frames from spriteTable */
            int imageNo = spriteTable[id*2];
            int frames = spriteTable[id*2+1];
            loadImage(imageNo);
            sprites[id] = new ClippedSprite(getImage(imageNo),frames);
        }
    }
    
    /**
     * @param id ID of the sprite
     */
    public static void releaseSprite(int id) {
        // Also clears the image slot named in spriteTable.
        releaseImage(spriteTable[id*2]);
        sprites[id] = null;
    }
    
    /** 
     * @param id ID of the sprite
     * @return Sprite assigned with an ID
     */
    public static ClippedSprite getSprite(int id) {
        return sprites[id];
    }
    
    /**
     * Returns a value from min to max inclusive, swapping the bounds if given in reverse. For
     * example, randomRange(3,16) gives one of 14 values, 3 to 16.
     */
    private int randomRange(int min,int max) {
        if(max<min) {
            int temp = min;
            min = max;
            max = temp;
        }
        int range = Math.abs(max-min+1);
        if(range==0)
            return 0;
        // The modulo of the absolute random value picks an offset from 0 to range-1.
        return min+Math.abs(random.nextInt())%range;
    }
    
    /**
     * Integer square root built bit by bit from bit 15 down, keeping each bit whose square stays
     * within value. For value 10, only bits 2 and 1 survive, giving 3.
     */
    public static int isqrt(int value) {
        int i,temp;
        i = 0;

        for (temp = 1 << 15; temp != 0; temp >>= 1) {
                i ^= temp;

                if ((i * i) > value)
                        i ^= temp;
        }

        return i;
    }
    
    // Sine in 16.16 fixed point
    public static int fixedSin(int angle) {
        int sign = 1;
        // Folds the angle into the first band: the second band is mirrored, the third is shifted
        // back with its sign flipped, and the fourth is mirrored with its sign flipped.
        if((angle>102943)&&(angle<=205887)) {
            angle = 205887-angle;
        } else if((angle>205887)&&(angle<=308830)) {
            angle-=205887;sign=-1;
        } else if(angle>308830) {
            angle = 411774-angle;sign=-1;
        }
        // Long intermediates keep the 16.16 products from overflowing.
        int square = (int)(((long)angle*angle)>>16);
        // Evaluates an odd polynomial, angle times (1 + c1*x^2 + c2*x^4), where x^2 is square and
        // the coefficients are written as 16.16 constants, then applies the sign from the folding.
        return sign*(int)(((long)((int)(((long)((int)((498L*square)>>16)-10882)*square)>>16)+65536)*angle)>>16);
    }

    /**
     * Key codes compared against keyCode in handleKeyInput; the digit keys are the character codes
     * of '1' to '9'.
     */
    private static final int KEY_NUM1 = 49;
    private static final int KEY_NUM2 = 50;
    private static final int KEY_NUM3 = 51;
    private static final int KEY_NUM4 = 52;
    private static final int KEY_NUM5 = 53;
    private static final int KEY_NUM6 = 54;
    private static final int KEY_NUM7 = 55;
    private static final int KEY_NUM8 = 56;
    private static final int KEY_NUM9 = 57;
    /**
     * Negative key codes are the device-specific values this code expects for the arrow and soft
     * keys.
     */
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    private static final String version = "1.5";
    /**
     * Bit positions in command values: bit 10 means go to a screen, pushing the current one; bit
     * 11 means show a screen on top.
     */
    private static final byte SCREEN_BIT    = 10;
    private static final byte ITEM_BIT      = 11;
    /**
     * Menu action value that ends the MIDlet through handleCommand.
     */
    private static final int MENU_QUIT      = 1;

}
