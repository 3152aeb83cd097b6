# The game's texts (/t) and story scripts (/st), in English. '|' ends a line where the screen splits on it.

UI = [
    "MORE GAMES",                                                      # 0
    "SKY RUNNER|Race the clouds",                                      # 1-3 ads pages
    "STONE KEEP|Hold the castle",
    "DEEP DIVE|Find the treasure",
    "Visit our portal|for more games",                                 # 4
    "Press 5|to download",                                             # 5
    "Press 5|to visit",                                                # 6
    "NEW GAME", "SELECT LEVEL", "CHALLENGE", "SOUND", "ABOUT", "HELP", "EXIT",   # 7-13
    "SOUND FX", "MUSIC", "CONTINUE", "MAIN MENU", "RESTART LEVEL",      # 14-18
    "Restart the level?",                                              # 19
    "", "",                                                            # 20, 21
    "NORMAL", "HARD",                                                  # 22, 23
    "", "", "Select", "", "Back", "Yes", "", "No",                     # 24-31
    "Next", "Change", "Skip",                                          # 32-34
    "Program|A phone action game|All rights reserved",                 # 35
    "THE STUDIO|presents",                                             # 36
    "Enable sound?",                                                   # 37
    "PROGRAM||A phone action game||VERSION 0.0.0||Design and code|The studio||"
    "Art|Placeholder art||Thanks for playing!",                         # 38
    "Loading...",                                                      # 39
    "Exit the game?",                                                  # 40
    "Quit to the main menu?",                                          # 41
    "You have been defeated!",                                         # 42
    "",                                                                # 43
    "Try the challenge again?",                                        # 44
    "Continue from the last checkpoint?",                              # 45
    "Lives",                                                           # 46
    "No lives left. The level restarts.",                              # 47
    "Press any key",                                                   # 48
    "To be continued...",                                              # 49
    "Points",                                                          # 50
    "Level",                                                           # 51
    "",                                                                # 52
    "LEVEL COMPLETE",                                                  # 53
    "Deaths", "Damage", "Grabs", "Takedowns", "Items", "Time",         # 54-59
    "TOTAL",                                                           # 60
    "CHALLENGE OVER",                                                  # 61
    "Hits", "Combos", "Items", "Time",                                 # 62-65
    "CONTROLS||2 / up: jump|8 / down: crouch|4 / 6: walk|5 / fire: attack|"
    "1 / 3: jump back / ahead|Star: slow motion|Soft keys: pause",      # 66
    "", "", "",                                                        # 67-69
    "MOVES||Jump at a ledge to|grab it, 2 climbs up,|8 lets go.|Jump onto a ladder,|"
    "2 / 8 climb it.|5 5 5: combo and grab.|5 behind a foe:|takedown.",  # 70
    "",                                                                # 71
    "TIPS||Long falls hurt.|Red floor is deadly.|Hearts heal you.|Coins give points.|"
    "Flags keep your place.|The gate ends the level.",                 # 72
    "", "", "",                                                        # 73-75
    "Grab!", "Throw!", "Counter!", "Combo!",                           # 76-79
]

# /t chunks 1..: chunk 1 level 1, chunk 2 level 2, chunk 3 challenge, chunk 4 story after level 1, chunk 5 after level 2
CHUNKS = [
    ["The brawlers guard the gate at the far end. Beat them and get through!"],
    ["Run! Pick up the coins and keep clear of the rocks."],
    ["Beat as many as you can before the time runs out!"],
    ["The gate falls behind you.",
     "The road ahead leads down the valley, where rocks fall from the cliffs.",
     "Keep running and do not look back."],
    ["You made it through the valley.",
     "The story goes on another day. Try the challenge!"],
]

# /st: (text chunk, pages of (layout, text id)); layout 0 = picture page, 1 = text at the top, 2 = text at the bottom
STORIES = [
    (4, [(0, 0), (1, 1), (2, 2)]),
    (5, [(1, 0), (2, 1)]),
]
