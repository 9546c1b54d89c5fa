// Steps the scripts driving actors and the camera. For each actor slot it runs the commands
// that are due, then updates the slot's per-frame offset toward its next target.
public final class SoundSettings extends ResourceLoader implements GameListener
{
	public static int currentWeapon;
	static int lastTileX;
	public static String levelName;
	public static int[] ammoTable = new int[8];
	public static final int[] initialCodes;
	static byte[] code;
	static int[] frameCounters;
	static byte[] actorTypes;
	static byte[] actorFlags;
	static int[] lastPc;
	/**
	 * This is the offset of the next block in code for each slot, or -1 once the slot's script has
	 * ended.
	 */
	static int[] pc;
	static int[] scriptEnds;
	static int[] offsetX;
	static int[] offsetY;
	static GameObject[] actors;
	static GameObject[] entitySpritesAlt;
	static GameObject activeTarget;
	public static int screenWidth;
	public static int screenHeight;
	public static GameObject camera;
	public static boolean conditionFlag;

	/**
	 * Runs one frame of the script in slot index and returns true only once the slot has finished,
	 * meaning pc is -1 on entry. The call that reaches the end of the script still returns false.
	 * Each block in code is a 16-bit little-endian frame number, then a command count byte, then
	 * that many commands, each an opcode byte followed by its arguments.
	 */
	private static boolean stepScript(int index)
	{
		if (pc[index] == -1)
		{
			return true;
		}
		// The counter is incremented before the compare, so a block numbered n runs on the n-th
		// call counted from the counter's starting value.
		frameCounters[index]++;
		// The block's frame number is compared against a counter that is never reset here, so it
		// is an absolute frame count from the script's start, not a gap since the last block.
		// Later blocks must carry larger numbers. A block whose number is at or below the counter
		// never fires, and neither does one above 32767, because the value is read as a signed
		// short.
		short delay = (short)(((code[pc[index] + 1]) & 0xff) << 8 | (code[pc[index]]) & 0xff);
		if (frameCounters[index] == delay)
		{
			int pos = pc[index] + 2;
			int count = (code[pos++]) & 0xff;
			for (int commandIndex = 0; commandIndex < count; commandIndex++)
			{
				int opcode;
				switch (opcode = (code[pos++]) & 0xff)
				{
					case 11:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// The y argument is shifted down by 14 before placement. The camera is
							// then read back from SoundBase rather than built from the arguments,
							// so camera and SoundBase hold the same position. Camera coordinates
							// are the SoundBase values scaled by 256.
							SoundBase.setPosition(1, arg1, arg2 + 14);
							camera.x = SoundBase.getX(1) << 8;
							camera.y = SoundBase.getY(1) << 8;
							lastTileX = SoundBase.getY(1);
							activeTarget = null;
							break;
						}

					case 12:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// This centres the given point: half the screen width to the left, and
							// half of screenHeight - 29 above.
							SoundBase.setPosition(1, arg1 - screenWidth / 2, arg2 - (screenHeight - 29 >> 1));
							camera.x = SoundBase.getX(1) << 8;
							camera.y = SoundBase.getY(1) << 8;
							lastTileX = SoundBase.getY(1);
							activeTarget = null;
							break;
						}

					// Command 13 has no effect here, but its five argument bytes must still be
					// skipped so the next opcode is read from the right place.
					case 13:
						pos++;
						pos += 2;
						pos += 2;
						break;

					case 21:
						{
							if (actors[index] == null)
							{
								break;
							}
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							actors[index].x = arg1 << 8;
							actors[index].y = arg2 << 8;
							break;
						}

					case 22:
						{
							if (actors[index].animation == null)
							{
								break;
							}
							int arg1 = (code[pos++]) & 0xff;
							actors[index].animation.setAnimation(arg1, -1);
							break;
						}

					case 23:
						{
							// This is a 32-bit little-endian argument. Bit 0x800000 also sets draw
							// flag 1. The whole flags word is then replaced, not merged.
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							if ((arg1 & 0x800000) != 0)
							{
								actors[index].drawFlags |= 1;
							}
							actors[index].flags = arg1;
							break;
						}

					case 24:
						{
							// This clears the given bits in flags. Bit 0x800000 additionally
							// clears draw flag 1.
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							if ((arg1 & 0x800000) != 0)
							{
								actors[index].drawFlags &= ~1;
							}
							actors[index].flags &= ~arg1;
							break;
						}

					// The arguments are skipped to keep the stream aligned, as with command 13.
					case 31:
						pos += 2;
						pos += 2;
						break;

					case 32:
						pos += 2;
						break;

					case 34:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							updateSprite(arg1, arg2, -1, -1);
							break;
						}

					case 35:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							updateSprite(arg1, arg2, arg3, -1);
							break;
						}

					case 36:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							updateSprite(arg1, arg2, arg3, arg4);
							break;
						}

					case 37:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(arg1, -1, -1, -1, -1);
							break;
						}

					case 38:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(arg1, arg2, -1, -1, -1);
							break;
						}

					case 39:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(arg1, arg2, arg3, -1, -1);
							break;
						}

					case 41:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							entitySpritesAlt[index].x = arg1 << 8;
							entitySpritesAlt[index].y = arg2 << 8;
							break;
						}

					case 42:
						{
							int arg1 = (code[pos++]) & 0xff;
							if (entitySpritesAlt[index].animation == null)
							{
								break;
							}
							entitySpritesAlt[index].animation.setAnimation(arg1, -1);
							break;
						}

					case 43:
						{
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							// Unlike command 23, when bit 0x800000 is set only the draw flag
							// changes, and flags keeps its current value.
							if ((arg1 & 0x800000) != 0)
							{
								entitySpritesAlt[index].drawFlags |= 1;
								break;
							}
							entitySpritesAlt[index].flags |= arg1;
							break;
						}

					case 44:
						{
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							// When bit 0x800000 is set only the draw flag is cleared, and flags is
							// left as it is.
							if ((arg1 & 0x800000) != 0)
							{
								entitySpritesAlt[index].drawFlags &= ~1;
								break;
							}
							entitySpritesAlt[index].flags &= ~arg1;
							break;
						}

					case 50:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(100, arg1, arg2, -1, -1);
							break;
						}

					case 51:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(104, arg1, arg2, -1, -1);
							break;
						}

					case 52:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(105, arg1, arg2, -1, -1);
							break;
						}

					case 53:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(103, arg1, -1, -1, -1);
							break;
						}

					case 54:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(106, arg1, -1, -1, -1);
							break;
						}

					case 55:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg5 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// The arguments are used out of stream order: the first two go to 104,
							// the fourth and fifth to 105, and the third to 106. The calls run in
							// this order.
							executeScriptCommand(104, arg1, arg2, -1, -1);
							executeScriptCommand(105, arg4, arg5, -1, -1);
							executeScriptCommand(106, arg3, -1, -1, -1);
							break;
						}

					case 56:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(107, arg1, arg2, -1, -1);
							break;
						}

					case 57:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// The script's own command and arguments run only while conditionFlag
							// is set.
							if (conditionFlag)
							{
								executeScriptCommand(arg1, arg2, arg3, arg4, -1);
							}
							break;
						}

					case 58:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(109, arg1, arg2, -1, -1);
							break;
						}

					case 59:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// This is the inverse of command 57: command 110 runs only while
							// conditionFlag is clear.
							if (!conditionFlag)
							{
								executeScriptCommand(110, arg1, arg2, arg3, arg4);
							}
							break;
						}

					case 60:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(111, arg1, arg2, arg3, -1);
							break;
						}

					case 61:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(112, arg1, arg2, arg3, -1);
							break;
						}

					case 62:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(113, arg1, -1, -1, -1);
							break;
						}

					case 63:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// This runs an arbitrary command with no condition attached.
							executeScriptCommand(arg1, arg2, arg3, arg4, -1);
							break;
						}

					case 64:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(116, arg1, arg2, -1, -1);
							break;
						}

					case 65:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(117, arg1, -1, -1, -1);
							break;
						}

					case 66:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(119, arg1, arg2, arg3, -1);
							break;
						}

					case 67:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(120, arg1, arg2, -1, -1);
							break;
						}

					case 68:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(122, arg1, arg2, -1, -1);
							break;
						}

					case 69:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(126, arg1, -1, -1, -1);
							break;
						}

					case 70:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(127, arg1, -1, -1, -1);
							break;
						}

					case 71:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(128, arg1, arg2, arg3, -1);
							break;
						}

					case 72:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(129, arg1, arg2, -1, -1);
							break;
						}

					case 73:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(130, arg1, arg2, -1, -1);
							break;
						}

					case 74:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(131, arg1, arg2, -1, -1);
							break;
						}

					case 75:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(132, arg1, arg2, -1, -1);
							break;
						}

					case 76:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(133, arg1, arg2, -1, -1);
							break;
						}

					case 77:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(134, arg1, arg2, -1, -1);
							break;
						}

					case 78:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(135, arg1, arg2, arg3, -1);
							break;
						}

					case 79:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(136, arg1, arg2, -1, -1);
							break;
						}

					case 80:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(138, arg1, arg2, -1, -1);
							break;
						}

					case 82:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(141, arg1, arg2, arg3, -1);
							break;
						}

					case 83:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(148, arg1, arg2, arg3, -1);
							break;
						}

					case 84:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(149, arg1, arg2, arg3, -1);
							break;
						}

					case 85:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(151, arg1, -1, -1, -1);
							break;
						}

					default:
						break;
				}
			}
			// Offsets are cleared after every block. A slot therefore only glides when its next
			// block starts with a move command matching its type; otherwise it stays where this
			// block left it.
			offsetX[index] = 0;
			offsetY[index] = 0;
			lastPc[index] = pc[index];
			// Reaching scriptEnds marks the slot finished with -1. lastPc keeps the start of the
			// block that just ran in either case.
			if (pos >= scriptEnds[index])
			{
				pc[index] = -1;
			}
			else
			{
				pc[index] = pos;
				int frame = frameCounters[index];
				// This reads the next block's frame number, and frame is the current count, so
				// coord - frame is the number of frames left before that block fires. It is
				// positive whenever the frame numbers rise. For example, a camera at x 100 heading
				// for x 200, with the next block at frame 60 and the current frame 10, gets the
				// quotient of 100 units over 50 frames as its step.
				short coord = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
				switch (actorTypes[index])
				{
					case 1:
						// While activeTarget is set, the camera gets no glide step. Both camera
						// placement commands clear it.
						if (activeTarget != null)
						{
							break;
						}
						// Only the first command of the next block is inspected: pos + 2 is its
						// count byte, pos + 3 its opcode, and pos + 4 onward its arguments. A move
						// later in that block does not produce a glide.
						if (code[pos + 3] == 11)
						{
							short targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff);
							int targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff);
							// The +14 mirrors the offset that command 11 applies, so the glide
							// ends where the jump will place the camera.
							targetY += 14;
							offsetX[index] = ResourceLoader.fixedDiv(targetX - SoundBase.getX(1) << 8,
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(targetY - SoundBase.getY(1) << 8,
							                                         coord - frame << 8);
							break;
						}
						if (code[pos + 3] == 12)
						{
							// This repeats the centring used by command 12 and must stay in step
							// with it. With a screenWidth of 240, for example, targetX is the
							// script value minus 120.
							int targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff) - screenWidth / 2;
							int targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff) - (screenHeight - 29 >> 1);
							offsetX[index] = ResourceLoader.fixedDiv(targetX - SoundBase.getX(1) << 8,
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(targetY - SoundBase.getY(1) << 8,
							                                         coord - frame << 8);
						}
						break;

					case 2:
						if (code[pos + 3] == 21)
						{
							short targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff);
							short targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff);
							// The distance is taken from the actor's current position after this
							// block's commands have run, so a jump in this block is included.
							offsetX[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetX << 8,
							                                                                 actors[index].x),
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetY << 8,
							                                                                 actors[index].y),
							                                         coord - frame << 8);
						}
						break;

					case 3:
						if (code[pos + 3] == 41)
						{
							short targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff);
							short targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff);
							offsetX[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetX << 8,
							                                                                 entitySpritesAlt[index].x),
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetY << 8,
							                                                                 entitySpritesAlt[index].y),
							                                         coord - frame << 8);
						}
						break;

					default:
						break;
				}
			}
		}
		else if ((actorFlags[index] & 1) != 0)
		{
			switch (actorTypes[index])
			{
				case 1:
					// The step is added in the scaled units, then the position is passed to
					// SoundBase in whole units and read back, as in command 11.
					camera.x = (SoundBase.getX(1) << 8) + offsetX[index];
					camera.y = (SoundBase.getY(1) << 8) + offsetY[index];
					SoundBase.setPosition(1, camera.x >> 8, camera.y >> 8);
					camera.x = SoundBase.getX(1) << 8;
					camera.y = SoundBase.getY(1) << 8;
					lastTileX = SoundBase.getY(1);
					try
					{
						GameObject.refreshView();
					}
					catch (Exception e)
					{
						// a failed refresh is ignored; the next frame redraws anyway
					}
					break;

				case 2:
					if (actors[index] == null)
					{
						break;
					}
					actors[index].x += offsetX[index];
					actors[index].y += offsetY[index];
					// After the raw coordinates change, the actor's position is synced.
					actors[index].syncPosition();
					break;

				case 3:
					entitySpritesAlt[index].x += offsetX[index];
					entitySpritesAlt[index].y += offsetY[index];
					break;

				default:
					break;
			}
		}
		return false;
	}

}
