import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable, PlayerListener {
	private static long lastTick;
	private static boolean graphicsReady = true;
	private static boolean animating = true;
	private static Graphics screenGraphics;
	static int screenWidth;
	static int screenHeight;
	private static int offsetX;
	private static int offsetY;
	private static boolean pending = false;
	private static boolean dirty = false;
	private static Random random;
	private static int gameState;
	private static int menuIndex;
	private static boolean bouncing;
	private static int counter;
	static int frameCounter;
	private static boolean levelComplete;
	private static int level = 1;
	static int dataBase;
	private static int playerState;
	private static boolean fireRequested;
	private static boolean jumpRequested;
	private static boolean dodgeRequested;
	private static boolean leftSoftPressed;
	// Bit set of the keys currently held down, see keyToBit
	private static int keyMask = 0;
	private static Player musicPlayer;
	private static int currentTrack;
	private static int musicLoop;
	private static boolean autoAdvance = true;
	private static short[] frameSeqB = new short[]{14, 15, 14, 15, 14, 16};
	static int chunkLoaded;
	static int[] bonusFrames;
	static byte[][] levelChunks;
	static byte[] buffer;
	byte[][] imageData = new byte[17][];
	static long frameStartTime;
	boolean leftPressed = false;
	boolean confirmPressed = false;
	Image backBuffer;
	Graphics backGraphics;
	GameScene scene;

	private static void setPendingTrack(int track) {
		musicLoop = track;
	}

	private void updateMusic() {
		if(currentTrack >= 0) {
			updatePlayer();
		}

	}

	private static void updatePlayer() {
		if(musicPlayer == null) {
			return;
		}

		try {
			// 400 is Player.STARTED, so a playing track is stopped; 200 is REALIZED, which is
			// advanced to PREFETCHED.
			if(musicPlayer.getState() == 400) {
				musicPlayer.stop();
				return;
			}

			if(musicPlayer.getState() == 200) {
				musicPlayer.prefetch();
			}
		} catch (Exception e) {
			return;
		}

	}

	private void playTrack(int track) {
		try {
			// With no positive level no track is created and any pending track is dropped.
			if(level <= 0) {
				musicLoop = -1;
				return;
			}

			try {
				if(musicPlayer != null) {
					// A started player is stopped and deallocated before closing; any other state
					// is closed directly.
					if(musicPlayer.getState() == 400) {
						musicPlayer.stop();
						musicPlayer.deallocate();
						musicPlayer.close();
						musicPlayer = null;
					} else {
						musicPlayer.close();
						musicPlayer = null;
					}
				}
			} catch (Exception e) {
				;
			}

			try {
				InputStream stream;
				musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(imageData[track]), "audio/midi");
				musicPlayer.realize();
				stream.close();
				System.gc();
			} catch (Exception e) {
				;
			}

			// Tracks 7 to 11 report their end to playerUpdate, 12 to 16 loop forever, and 0 to 4
			// hold autoAdvance false until they end.
			try {
				if(track >= 7 && track <= 11) {
					musicPlayer.addPlayerListener(this);
				} else if(track >= 12 && track <= 16) {
					musicPlayer.setLoopCount(-1);
				} else if(track >= 0 && track <= 4) {
					musicPlayer.addPlayerListener(this);
					autoAdvance = false;
				}
			} catch (Exception e) {
				;
			}

			try {
				if(musicPlayer != null) {
					musicPlayer.prefetch();
				}
			} catch (Exception e) {
				;
			}

			try {
				if(musicPlayer != null) {
					musicPlayer.start();
				}
			} catch (Exception e) {
				;
			}

			currentTrack = musicLoop;
			musicLoop = -1;
		} catch (Exception e) {
			;
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if(player == musicPlayer && event == "endOfMedia") {
			// End-of-media chaining only queues a track while in state 9 with nothing already
			// pending: 9 to 11 continue from frameSeqB[dataBase], 7 leads to 12 and 8 to 13.
			if(currentTrack >= 9 && currentTrack <= 11 && musicLoop == -1 && gameState == 9) {
				setPendingTrack(frameSeqB[dataBase]);
			} else if(currentTrack == 7 && musicLoop == -1 && gameState == 9) {
				setPendingTrack(12);
			} else if(currentTrack == 8 && musicLoop == -1 && gameState == 9) {
				setPendingTrack(13);
			} else if(currentTrack >= 0 && currentTrack <= 4) {
				autoAdvance = true;
			}
		}

	}

	public GameScreen(GreenBeret beret) {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// Centres a 240 by 240 play area; a 320 pixel wide screen gives offsetX 40, and narrower
		// screens get 0.
		offsetX = screenWidth >= 240?(screenWidth - 240) / 2:0;
		offsetY = screenHeight >= 240?(screenHeight - 240) / 2:0;
		graphicsReady = true;
		animating = true;
		random = new Random(lastTick);

		// One spare 16-pixel column beyond the visible width
		int tileColumns = (screenWidth + 16 - 1) / 16 + 1;
		// Tile width 176 gives (176 + 15) / 16 + 1 = 12 columns, so the back buffer is 192 by 224.
		this.backBuffer = Image.createImage(tileColumns * 16, 224);
		this.backGraphics = this.backBuffer.getGraphics();
		// The game quits unless the descriptor carries the expected properties
		if(GreenBeret.midlet.getAppProperty("Media-Price") == null) {
			dirty = true;
		}

		if(GreenBeret.midlet.getAppProperty("MIDlet-Vendor") == null || !GreenBeret.midlet.getAppProperty("MIDlet-Vendor").trim().equals("SAMPLESOFT".trim())) {
			dirty = true;
		}

	}

	private static void resetState() {
		System.currentTimeMillis();
		gameState = 50;
		counter = 0;
		frameCounter = 0;
		menuIndex = 0;
		currentTrack = -1;
		musicLoop = -1;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void run() {
		while(true) {
			if(!dirty) {
				frameStartTime = System.currentTimeMillis();
				this.repaint();
				long elapsed;
				// Frames are paced to 80 ms; a slower frame gets no sleep rather than a negative
				// one.
				if((elapsed = System.currentTimeMillis() - frameStartTime) < 80L) {
					try {
						Thread.sleep(80L - elapsed);
					} catch (InterruptedException e) {
						;
					}
				}

				Thread.yield();
				continue;
			}

			GreenBeret.midlet.destroyApp(true);
			return;
		}
	}

	public final void hideNotify() {
		reset();
	}

	protected final void keyPressed(int keyCode) {
		if(gameState == 9 && !bouncing) {
			// -6 and -7 are the left and right soft keys; no input is taken while bouncing is set.
			if(keyCode == -6) {
				if(playerState < 5 && !levelComplete) {
					leftSoftPressed = true;
				}
			} else if(keyCode == -7) {
				jumpRequested = true;
			}
		} else if(gameState == 7 && !bouncing) {
			if(keyCode == -6) {
				if(menuIndex == 0) {
					leftSoftPressed = true;
				} else if(menuIndex == 1) {
					this.returnToMenu();
				}
			} else if(keyCode == -7) {
				leftSoftPressed = true;
			}
		} else if(gameState == 2 && !bouncing) {
			if(keyCode == -6) {
				fireRequested = true;
			} else if(keyCode == -7) {
				confirmPressed = true;
			}
		} else if(gameState == 3 && !bouncing) {
			if(keyCode == -6) {
				fireRequested = true;
			} else if(keyCode == -7) {
				this.leftPressed = true;
			}
		} else if(gameState == 4 && keyCode == -7) {
			fireRequested = true;
		}

		if(keyCode != -7 && keyCode != -6) {
			int gameAction = 0;
			// Key 0 sets bit 1 directly without a game action lookup; keyReleased clears the same
			// bit with -2.
			if(keyCode == 48) {
				keyMask |= 1;
			} else {
				keyMask |= this.keyToBit(keyCode);
				gameAction = this.getGameAction(keyCode);
			}

			if(gameState == 9 && !bouncing) {
				if(gameAction == 1 || keyCode == 50 || keyCode == 49 || keyCode == 51) {
					dodgeRequested = true;
				}
			} else if(gameState == 7 && !bouncing) {
				if(gameAction == 1 || keyCode == 50) {
					// The two-entry menu toggles, so up and down do the same thing.
					menuIndex = (menuIndex + 1) % 2;
					return;
				}

				if(gameAction == 6 || keyCode == 56) {
					menuIndex = (menuIndex + 1) % 2;
					return;
				}

				if(gameAction == 8 || keyCode == 53) {
					if(menuIndex == 0) {
						leftSoftPressed = true;
						return;
					}

					if(menuIndex == 1) {
						this.returnToMenu();
						return;
					}
				}
			} else {
				boolean confirm;
				if(gameState == 2 && !bouncing) {
					if(gameAction != 8 && keyCode != 53) {
						// Menu navigation is frozen once a confirm is pending.
						if(!fireRequested) {
							if(keyCode == 50 || gameAction == 1) {
								// Adding 3 modulo 4 steps up with wrap, so entry 0 goes to 3.
								menuIndex = (menuIndex + 3) % 4;
								return;
							}

							if(keyCode == 56 || gameAction == 6) {
								menuIndex = (menuIndex + 1) % 4;
								return;
							}
						}

						return;
					}

					confirm = true;
				} else if(gameState == 3 && !bouncing) {
					if(gameAction != 8 && keyCode != 53) {
						if(keyCode == 50 || gameAction == 1) {
							menuIndex = (menuIndex + 4) % 5;
							return;
						}

						if(keyCode == 56 || gameAction == 6) {
							menuIndex = (menuIndex + 1) % 5;
							return;
						}

						return;
					}

					confirm = true;
				} else {
					if(gameState != 4 || gameAction != 8 && keyCode != 53) {
						return;
					}

					confirm = true;
				}

				fireRequested = confirm;
			}

		}
	}

	protected final void keyReleased(int keyCode) {
		int mask;
		int keepBits;
		if(keyCode == 48) {
			mask = keyMask;
			keepBits = -2;
		} else {
			mask = keyMask;
			keepBits = ~this.keyToBit(keyCode);
		}

		keyMask = mask & keepBits;
	}

	private int keyToBit(int keyCode) {
		// Game actions take precedence: up, left, right, down and fire map to bits 4096 to 65536.
		// Only keys with no game action fall through to the digit, star and hash bits, and any
		// other key gives 0, leaving keyMask unchanged.
		switch(this.getGameAction(keyCode)) {
		case 1:
			return 4096;
		case 2:
			return 8192;
		case 5:
			return 16384;
		case 6:
			return 32768;
		case 8:
			return 65536;
		default:
			// Negative key codes are folded so either sign maps to the same bit.
			if(keyCode < 0) {
				keyCode = -keyCode;
			}

			switch(keyCode) {
			case 35:
				return 262144;
			case 42:
				return 131072;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
			}
		}
	}

	private void returnToMenu() {
		gameState = 2;
		pending = false;
		bouncing = true;
		menuIndex = 0;
		this.scene = null;
		System.gc();
	}

	private static void drawShadowText(String text, int x, int y, int anchor) {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		// A blue copy is drawn first, then a white copy one pixel up and left of it.
		screenGraphics.setColor(255);
		screenGraphics.drawString(text, x + offsetX, y + offsetY, anchor);
		screenGraphics.setColor(16777215);
		screenGraphics.drawString(text, x + offsetX - 1, y + offsetY - 1, anchor);
	}

	private void drawSoftKeyLabels(String leftLabel, String rightLabel) {
		if(gameState != 9 || screenHeight > 128) {
			// drawShadowText adds offsetX and offsetY again, so on a 320 by 320 screen the labels
			// land at 4 and 316 across, bottom-anchored at 316; 36 is BOTTOM|LEFT, 40 is
			// BOTTOM|RIGHT.
			drawShadowText(leftLabel, 4 - offsetX, 236 + offsetY, 36);
			drawShadowText(rightLabel, 236 + offsetX, 236 + offsetY, 40);
		}

	}

	private static boolean saveRecord(String name, byte[] data, int length) {
		RecordStore store = null;

		boolean saved;
		try {
			try {
				RecordStore.listRecordStores();
				store = RecordStore.openRecordStore(name, true);
				// The first save adds record 1 and later saves overwrite it; a failed close also
				// reports false.
				if(store.getNumRecords() == 0) {
					store.addRecord(data, 0, length);
				} else {
					store.setRecord(1, data, 0, length);
				}

				saved = true;
			} catch (Exception e) {
				saved = false;
			}
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				saved = false;
			}

		}

		return saved;
	}

	private static byte[] loadRecord(String name) {
		RecordStore store = null;

		byte[] record;
		try {
			try {
				// Opening with create true means a missing store is created empty, and getRecord
				// then fails, returning null.
				store = RecordStore.openRecordStore(name, true);
				record = store.getRecord(1);
			} catch (Exception e) {
				record = null;
			}
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				;
			}

		}

		return record;
	}
}
