package ch.dalvivio.printcontrol.server;

import ch.dalvivio.printcontrol.data.Parameter;

public class Utilities {

	
	/**
	 * This enum is used to determine connection problems.
	 *
	 */
	public enum CommunicationERROR{
		/**
		 * No Error.
		 */
		NONE, 
		/**
		 * The given port is in use and cant by open.
		 */
		IN_USE, 
		/**
		 * There was a problem to initialize the selected Port.
		 */
		INIT,
		/**
		 * The given communication Port is not existing.
		 */
		NO_SUCH_PORT,
		/**
		 * The given host is not in the network.
		 */
		NO_SUCH_HOST
	};
	
	/**
	 * Byte 0 is the command byte, so the key comes from bytes 1 to 3 as six lowercase hex digits;
	 * for example 0x0A,0xFF,0x01 gives "0aff01". Arrays of 4 bytes or fewer give "".
	 */
	private static String getKey(byte[] buf){
		String result = "";
	
		if(buf.length>3){
			// The mask keeps negative bytes to two digits, OR with 0x100 forces three hex digits
			// for small bytes, and substring(1) drops the leading 1; for example 0x05 becomes
			// "105" and then "05".
			result += Integer.toHexString((buf[1]&0xff)|0x100).substring(1);
			result += Integer.toHexString((buf[2]&0xff)|0x100).substring(1);
			result += Integer.toHexString((buf[3]&0xff)|0x100).substring(1);
		}
		return result;
	}
	
	private static byte getType(byte[] buf){
		byte result = 0x00;
		
		if(buf.length>4){
			result =  buf[4];
		}
		return result;
	}
	
	private static boolean getBooleanValue(byte[] buf){
		boolean result = false;
		
		if(buf.length>5){
			if(buf[5]!=0)
				result = true;
		}
		return result;
	}
	
	/**
	 * Reads a big-endian int from bytes 5 to 8; for example 00 00 01 2C gives 300. The masks stop
	 * sign extension of the shifted bytes.
	 */
	private static int getIntegerValue(byte[] buf){
		int result = 0;
		
		if(buf.length>8){
			result =  0xFF & buf[8];
			result |= 0xFF00 & (buf[7] << 8);
			result |= 0xFF0000 & (buf[6] << 16);
			result |= 0xFF000000 & (buf[5] << 24);
		}
		return result;
	}
	
	/**
	 * Every byte after the type byte becomes the text, decoded with the platform default charset.
	 */
	private static String getStringValue(byte[] buf){
		String result = "";
		
		if(buf.length>5){
			int strSize = buf.length-5;
			byte[] buf1 = new byte[strSize];
			for(int i=0;i<strSize;i++){
				buf1[i] = buf[i+5];
			}
			result = new String(buf1);
		}
		return result;
	}
	
	/**
	 * Konvertiert die uebergebene Byte-Folge die von der Maschine kommt in ein Parameter Objekt. <br>
	 * Die Byte-Folge entspricht der spezifizierten Schnittstelle.
	 * 
	 * @param buf Byte-Folge
	 * @return das Parameter Objekt
	 */
	public static Parameter convertByteArrayToParameter(byte[] buf){
		// Returns null for an unknown type byte, including arrays too short to hold one.
		Parameter result = null;
		String key = getKey(buf);
		
		switch(getType(buf)){
			case 1:
				result = new Parameter(key,getIntegerValue(buf));
				break;
			case 2:
				result = new Parameter(key,getBooleanValue(buf));
				break;
			case 3:
				result = new Parameter(key,getStringValue(buf));
				break;
			default:
				break;
		}
		return result;
	}
	 
	/**
	 * Needs at least six hex characters; extra characters are ignored, and invalid hex throws
	 * NumberFormatException.
	 */
	private static boolean setKey(String key, byte[] buf){
		boolean result = false;
		int temp = 0;
		
		if((buf.length>3)&&(key.length()>=6)){
			temp = Integer.valueOf(key.substring(0, 2),16);
			buf[1] = (byte)temp;
			temp = Integer.valueOf(key.substring(2, 4),16);
			buf[2] = (byte)temp;
			temp = Integer.valueOf(key.substring(4, 6),16);
			buf[3] = (byte)temp;
			result = true;
		}
		return result;
	}
	
	private static boolean setType(byte type, byte[] buf){
		boolean result = false;
		if(buf.length>4){
			buf[4] = type;
			result = true;
		}
		return result;
	}
	
	private static boolean setBooleanValue(boolean value, byte[] buf){
		boolean result = false;
		if(buf.length>=5){
			buf[5] = 0;
			if(value){
				buf[5] = 1;
			}
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Writes big-endian into bytes 5 to 8. The cast keeps only the low 8 bits of each rotation, so
	 * rotateRight acts here like a right shift.
	 */
	private static boolean setIntegerValue(int value, byte[] buf){
		boolean result = false;
		
		if(buf.length>8){
			buf[8] =(byte)value;
			buf[7] =(byte)Integer.rotateRight(value, 8);
			buf[6] =(byte)Integer.rotateRight(value,16);
			buf[5] =(byte)Integer.rotateRight(value,24);
			result = true;
		}
		return result;
	}
	
	private static boolean setStringValue(String value, byte[] buf){
		boolean result = false;
		
		// Each char is truncated to its low byte, so characters above 0xFF do not survive the
		// round trip.
		if(buf.length>(4+value.length())){
			for(int i=0;i<value.length();i++){
				buf[i+5] = (byte)value.charAt(i);
			}
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Konvertiert das Parameterobjekt in eine von der Maschine akzeptierte Byte-Folge. <br>
	 * Die Byte-Folge entspricht der spezifizierten Schnittstelle.
	 * 
	 * @param cmd Die Änderung am Parameter.
	 * @param param Der zu convertierende Parameter.
	 * 
	 * @return Die Byte-Folge, welche zur Maschine geschickt werden muss.
	 */
	public static byte[] convertParameterToByteArray(byte cmd,Parameter param){
		byte[] result = null;
		
		// Frame layout: command, 3 key bytes, type, value; integer frames are 9 bytes, boolean 6,
		// and string 5 plus the length. Returns null for any other type.
		if(param.getType()==Parameter.ParaType.INTEGER){
			result = new byte[9];
			result[0] = cmd;
			setKey(param.getKey(),result);
			setType((byte)1,result);
			setIntegerValue(param.getIntegerValue(),result);
		}else if(param.getType()==Parameter.ParaType.BOOLEAN){
			result = new byte[6];
			result[0] = cmd;
			setKey(param.getKey(),result);
			setType((byte)2,result);
			setBooleanValue(param.getBooleanValue(),result);
		}else if(param.getType()==Parameter.ParaType.STRING){
			result = new byte[5+param.getStringValue().length()];
			result[0] = cmd;
			setKey(param.getKey(),result);
			setType((byte)3,result);
			setStringValue(param.getStringValue(),result);
		}
		return result;
	}

	/**
	 * Konvertiert ein empfangenes Status-Byte, welches umittelbar von der Maschine kommt, in das erklaerende enum STATE.
	 * @param state Das Byte-Statuswort der Maschine.
	 * @return Das aus dem Statuswort interpretierte STATE.
	 */
	public static MachineAccess.STATE convertByteToState(byte state) {
		// Unlisted codes keep INIT. 0x06 is matched by the RUN branch first, so it never yields
		// EMERGENCY_STOP.
		MachineAccess.STATE result = MachineAccess.STATE.INIT;
		
		if(state==0x04){
			result = MachineAccess.STATE.STOP;
		}else if(state==0x05||state==0x06){
			result = MachineAccess.STATE.RUN;
		}else if(state==0x07){
			result = MachineAccess.STATE.ERROR;
		}else if(state==0x08||state==0x06){
			result = MachineAccess.STATE.EMERGENCY_STOP;
		}
		return result;
	}

	/**
	 * Dieser Befehl wird nur benutzt, wenn es sich um eine Parameter-Block Antwort handelt. <br>
	 * Es wird aus der empfangenen Nachricht das Parameter-Objekt ausgelesen und zurueckgegeben.
	 * 
	 * @param buf Byte-Folge die von der Maschine gesendet wird.
	 * @param index Index des zu holenden Parameters.
	 * @return Das im Paket enthaltene Parameter-Objekt.
	 */
	public static Parameter convertBlockByteArrayToParameter(byte[] buf, byte index) {
		// Block frame: bytes 1 and 2 are the key prefix and entries start at byte 3. Each entry is
		// a type byte and a value: integer 4 bytes, boolean 1, string up to a 0 terminator. The
		// index becomes the third key byte.
		Parameter result = null;
		byte[] tempBuf = new byte[4];
		byte[] tempBuf2 = null;
				
		if(buf.length>3){
			tempBuf[1] = buf[1];
			tempBuf[2] = buf[2];
			tempBuf[3] = index;
			
			String key = getKey(tempBuf);
			boolean notfound = false;
			int ParameterCounter = 0;
			
			int bufIndex = 3;
			// Walks entry by entry until the requested index is reached; returns null if the end
			// is reached or an unknown type appears first.
			while((tempBuf2==null)&&(notfound==false)){
				if(bufIndex<buf.length){
					if(ParameterCounter<index){
						switch(buf[bufIndex]){			// einfach' den richtigen zum ueberspringen finden und dann auf den naechsten zeigen.
							case 1:
								bufIndex+=5;
								break;
							case 2:
								bufIndex+=2;
								break;
							case 3:
								bufIndex++;
								
								// Skips at most 20 string characters before stepping over the
								// terminator.
								for(int i=0;(buf[bufIndex]!=0)&&(i<20);bufIndex++,i++);
								bufIndex++;
								break;
							default:
								notfound = true;
								break;
						}
						ParameterCounter++;
					}else{
						switch(buf[bufIndex]){			// jetzt da wo wir den richtigen haben in den neuen puffer (tempbuf2) laden.
							case 1:
								tempBuf2 = new byte[9];				// 4+5
								tempBuf2[4] = buf[bufIndex];		// type
								tempBuf2[5] = buf[bufIndex+1];		// intWert(4)
								tempBuf2[6] = buf[bufIndex+2];
								tempBuf2[7] = buf[bufIndex+3];
								tempBuf2[8] = buf[bufIndex+4];
								break;
							case 2:
								tempBuf2 = new byte[6];				// 4+2
								tempBuf2[4] = buf[bufIndex];		// type
								tempBuf2[5] = buf[bufIndex+1];		// boolWert
								break;
							case 3:
								int i = 1;
								// Finds the string length, stopping at the 0 terminator or after
								// 20 characters; the copy below then takes the type byte plus
								// those characters into bytes 4 onward.
								for(;(buf[bufIndex+i]!=0)&&(i<21);i++);
								i--;
								
								tempBuf2 = new byte[5+i];		// 4+1+Stringlaenge

								for(;i>=0;i--){
									tempBuf2[4+i] = buf[bufIndex+i];		// type und String
								}
								break;
							default:
								notfound = true;
								break;
						}
					}
				}else{
					notfound = true;
				}
			}
			if(tempBuf2!=null){
				switch(getType(tempBuf2)){
					case 1:
						result = new Parameter(key, getIntegerValue(tempBuf2));
						break;
					case 2:
						result = new Parameter(key, getBooleanValue(tempBuf2));
						break;
					case 3:
						result = new Parameter(key, getStringValue(tempBuf2));
						break;
					default:
						break;
				}
			}
		}
		
		return result;
	}


	
}
