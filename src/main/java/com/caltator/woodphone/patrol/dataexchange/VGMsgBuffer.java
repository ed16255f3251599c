package com.caltator.woodphone.patrol.dataexchange;

import com.caltator.woodphone.patrol.util.Log;
import com.caltator.woodphone.patrol.util.VGByteUtils;
import com.caltator.woodphone.patrol.util.VGException;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.LinkedList;

/**
 * Класс буфера для приема данных с COM-порта.
 * Синглтон.
 */
public class VGMsgBuffer {
	
	private static VGMsgBuffer instance;;
	
	public static final int  EC_OK = 0;
	public static final int  EC_ERROR = -1;
	public static final int  EC_UNSUFFUCIENT_DATA = -2;
	public static final int  EC_NOT_FOUND = -3;
  
	public static final String BEG = "$";
	public static final String END = "*";
	public static final int    controlSumSize = 2;
    //                                 | BEG|(1B) |END|CS(2B)
    //                                 |   x x x   x    x x
	
	private LinkedList<Byte> raw = new LinkedList<Byte>();
	private int beginMsgIx = -1;
	private int endMsgIx = -1;
	
	// Тип сообщения - второе поле, разделенное запятыми
	final static String msgTypeNav = "NAV";
	final static String msgTypeVOI = "VOI";
	final static String msgTypeSRV = "SRV";
	final static String msgTypeANS = "ANS";
	

	
	
	// Конструктор по умолчанию сделан приватным.
	private VGMsgBuffer(){
		super();
	}
	
	//----------------------------------------------------------------------------------------------------------------
	private static boolean isTestGoodMsg = false;
	private static boolean isTestFindTag = false;
	private static boolean isFindMsg = false;
	private static boolean isTestFullCicle = true;

	public static void main(String[] args) {
		System.out.println("Start");
		testN_Simple();
		System.out.println("Finish");
	}
	//----------------------------------------------------------------------------------------------------------------
	
	
	
	public static synchronized VGMsgBuffer getInstance(){
		// Synchronized, so only one instance is ever created.
		if (instance == null)
			instance = new VGMsgBuffer();
		return instance;
	}
	
	/**
	 * Добавляем сырые сообщения к буферу.
	 */
	public synchronized void addRawMsg(byte [] data, int len){
		if (data == null)
			return;
		
		// len must not exceed data.length, or the copy throws.
		for (int i=0; i<len; i++)
			raw.add(data[i]);
	}
	
	public synchronized void clearRaw(){
		raw.clear();
		beginMsgIx = -1;
		endMsgIx = -1;
	}
	
	/**
	 * Counts buffered bytes that are not yet consumed.
	 */
	public synchronized int size(){
		return raw.size();
	}

	/***
	 * Пытаемся извлечь и распарсить сообщение
	 */
	@SuppressWarnings("unused")
	synchronized public VGMsg getMsg() throws Exception
	{
		Byte BEG_BIN = (byte)0x23;    // #
		Byte BEG_ASC = (byte)0x24;    // $
		
		VGMsg msg = new VGMsg(); 

		int totalSizeOfRawBuffer = raw.size();
		int dataLen = 0;
		int ixStart = -1;

		int ix = 0;
		for(ix = 0; ix < totalSizeOfRawBuffer; ix ++){
		// Any failure while parsing one candidate start, such as a bad length field or an index
		// past the end, is printed and the loop tries the next byte. The buffer is left as it was.
		try {
			Byte nextByte = raw.get(ix);
			
			if(nextByte.equals(BEG_BIN)){

				//----------------------------------------------------------------------------
				//   Обработка сообщений - звука
				//----------------------------------------------------------------------------
				
				ixStart = ix;
				// A binary packet is '#' plus 19 bytes: one status byte and 18 sound bytes.
				dataLen = 19; // длина бинарного пакета фиксирована
				
				if(dataLen < 0 || dataLen > 255){
					System.out.println("dataLen error");
					return msg;
				}

				// Данных для пакета пока недостаточно
				if(ixStart + 1 + dataLen > totalSizeOfRawBuffer){
					return msg;
				}

				byte[] bytesData = new byte[dataLen];
				for(int ii = ixStart+1, jj=0; ii < ixStart+1+dataLen; ii++, jj++){
					bytesData[jj] = raw.get(ii);
				}				
				// Определяем, что пакет - Sound.
				byte status = bytesData[0];
				// A packet whose status byte fails this test is still removed from the buffer. It
				// is returned without a type or data set here.
				if(VGByteUtils.is4HighBitsRevert4LowBits(status)){
					msg.setType(VGMsg.TYPE.VOICE);
					byte[] soundBytesData = new byte[bytesData.length - 1];
					for(int kk =0; kk <soundBytesData.length; kk++){
						soundBytesData[kk] = bytesData[kk+1];
					}
					msg.setStatusByte(bytesData[0]);
					msg.setByteData(soundBytesData);
				}
				// Removes the '#' and the 19 packet bytes, plus anything before them.
				int removeLen = ix+dataLen+1;
				removeBeforeIndex(removeLen);
				return msg;
			}
			
			//----------------------------------------------------------------------------
			//   Обработка текстовых сообщений
			//----------------------------------------------------------------------------
			if(nextByte.equals(BEG_ASC)){

				//------------------------------------------------------------------------
				// Проверяем минимальную длину сообщения и наличие заголовка $AMAZ
				//------------------------------------------------------------------------
				
				final int lenLGHDZMsgLen = 8;  // минимальная длина заголовка сообщения
				final int lenLGHDZ = 5;
				final int lenCS = 2;
				
				ixStart = ix;		
				// The header is taken only when at least 8 bytes follow ixStart and "AMAZ" comes
				// right after '$'; otherwise the scan moves on to the next byte.
				if( (ixStart + lenLGHDZMsgLen <=          totalSizeOfRawBuffer) && // проверка минимальной длины
					(raw.get(ixStart + 1).byteValue() == 'A'&& // проверка заголовка AMAZ
						raw.get(ixStart + 2).byteValue() == 'M'&&
						raw.get(ixStart + 3).byteValue() == 'A'&&
						raw.get(ixStart + 4).byteValue() == 'Z'&&									
						true)						
						){
					// Три байта длины полного сообщения сразу после заголовка и запятой
					byte[] blen = new byte[]{
							raw.get(ixStart + lenLGHDZ + 1).byteValue(),
						    raw.get(ixStart + lenLGHDZ + 2).byteValue(),
						    raw.get(ixStart + lenLGHDZ + 3).byteValue()
					};
					// The three ASCII digits at offsets 6..8 give msgLen. A non-digit makes
					// Integer.valueOf throw, and the catch below skips to the next byte.
					String llen = new String(blen, "UTF-8");
					int msgLen = Integer.valueOf(llen);
					
					// Проверка достаточности входящих данных, по длине сообщения
					if( (ixStart + msgLen + 1 + lenCS <=      totalSizeOfRawBuffer)){ // проверка достаточности по длине в сообщении с учетом контрольной суммы						
						
						// Допустим,что все хорошо, тогда начнем обрабатывать						
						int appMsgLen = msgLen - lenLGHDZMsgLen - 1;
						byte[] appMsg = new byte[appMsgLen];		
						for(int ii = ixStart+lenLGHDZMsgLen + 1 + 1, kk=0 // переставляем указатель сразу на начало полезной информации
								; ii < ixStart+msgLen + 1
								; ii++, kk++){
							appMsg[kk] = raw.get(ii);
						}
						String dataAsString = new String(appMsg, "UTF-8");
						
						// Звездочка после тела сообщения: $...*CS
						Byte star = raw.get(ixStart + msgLen 
												+ 1 /*<<== на звездочку*/);
						String starAsString = new String(new byte[] {star.byteValue()},"UTF-8");
						
						// csAsString 2байта
						byte[] csBuf = new byte[2];
						csBuf[0] = raw.get(ixStart + msgLen + 1  /*<<== на звездочку*/ + 1).byteValue();	
						csBuf[1] = raw.get(ixStart + msgLen + 1	 /*<<== на звездочку*/ + 2).byteValue();
						
						// The two characters after '*' are read as a hexadecimal number.
						short csInMsg = Short.valueOf(new String(csBuf,"UTF-8"), 16);
						
						// строка для рассчета контрольной суммы (без стартового '$')
						byte[] csData = new byte[msgLen];		
						for(int ee = 0; ee < msgLen; ee++){			
									csData[ee] = raw.get(ixStart + ee + 1);		
						}	
						// The checksum covers the msgLen bytes between '$' and '*', the same span
						// as csData.
						byte calcCS = calcControlSum(csData, msgLen);
						
						if ((calcCS & 0xFF) == csInMsg){
					
							// Если все хорошо, то тогда заполняем сообщение 
							msg.setType(getMsgType(dataAsString));
							msg.setAscData(dataAsString);
							msg.setBinCS(calcCS);
							
							// Removes everything up to and including the checksum. With ixStart =
							// 0 and msgLen = 20, '*' is at 21, the checksum at 22..23, and 24
							// bytes go.
							int lastIndexPlus1 = ixStart +  msgLen
									+ 1 /*<<== на звездочку*/
									+ lenCS
									+ 1;
							removeBeforeIndex(lastIndexPlus1);
							Log.d(VGUtils.TAG_DEBUG, "VGMsgBuffer#getMsg() parsing message = " + msg.toString());
							return msg;
						} else {
							// Ошибка в контрольной сумме
							System.out.println("(((((");
						}
						
					} else {
						// Данных еще недостаточно для получения сообщения, полностью
						// Продолжаем работу над массивом
					}
						
				}
				
			} 
			
			
			} catch (Throwable tr){
				tr.printStackTrace();
			}
			
			} 
		
		// Очистка: выкидываем все, что было до последнего найденного начала сообщения
		if(ixStart != 0 && ixStart != -1)
			removeBeforeIndex(ixStart);
		
		// Сообщение не разобрано - вернем пустой обьект
		return msg;	

	}

	private VGMsg.TYPE getMsgType(String rawData) {
		// The type is the second comma-separated field. At least three fields are required.
		// Unknown or blank types give EMPTY.
		String[] keyval = rawData.split(",", 4);
		if(keyval != null && keyval.length >= 3){
			String msgType = keyval[1];
			if (msgType != null && !msgType.trim().isEmpty()){
				msgType = msgType.trim();
				if (msgTypeNav.equalsIgnoreCase(msgType))
					return VGMsg.TYPE.NAV;
				else if (msgTypeVOI.equalsIgnoreCase(msgType))
					return VGMsg.TYPE.VOICE;
				else if (msgTypeSRV.equalsIgnoreCase(msgType))
					return VGMsg.TYPE.SRV;
				else if (msgTypeANS.equalsIgnoreCase(msgType))
					return VGMsg.TYPE.ANS;
			} else 
				return VGMsg.TYPE.EMPTY;
		} else 
			return VGMsg.TYPE.EMPTY; 
		
		return VGMsg.TYPE.EMPTY;
	};





	
	public synchronized String getFormatedMsg() throws VGException
	{
		int begSize = BEG.length();
		int endSize = END.length();	
		
		if(raw.isEmpty())
			return null;
		if(raw.size() <= begSize + endSize)
			return null;
		
		// Ищем индексы начала и конца в массиве сообщения.
		int posResult = findBegEndTagPosition(); 
		if (posResult == EC_NOT_FOUND)
				// Тега нет
				return null;
		else if (posResult != EC_OK)
				// Данных пока недостаточно
				return null;
		
		
		// With one-byte tags this is endMsgIx - beginMsgIx + 3. The span runs from '$' through '*'
		// plus two checksum bytes. For example, begin = 2 and end = 6 give 7 bytes at indices
		// 2..8.
		int msgLen = begSize + endSize - 1 + endMsgIx + 2 - beginMsgIx;  
		
		byte []byteMsg = new byte[msgLen];
		for (int i = beginMsgIx, j = 0; i<=beginMsgIx + msgLen - 1; i++, j++)
			byteMsg[j] = raw.get(i).byteValue();

		
		String message = new String(byteMsg);

		
		// Выкинем все до конца сообщения включительно
		removeBeforeIndex(beginMsgIx + byteMsg.length);
		
		return message;
	}



	/**
	 * Поиск индексов тэгов начала и конца в массиве сырых данных. 
	 */
	private int findBegEndTagPosition() throws VGException {
		
		beginMsgIx = -1;
		endMsgIx = -1;
		byte[] begBytes = BEG.getBytes();
		byte[] endBytes = END.getBytes();		
		int prevWorkIx = -1, workIx = 0;
		int endIx = -1;
		boolean isEndFound = false;
			
		// Берем последний стартовый тег перед первым концевым тегом
		for(; workIx >= 0; workIx++){
			workIx = findTag(begBytes, workIx, true); // ищем начало
			if (workIx == EC_NOT_FOUND){
				if (prevWorkIx < 0){
					// When there is no start tag at all, the bytes can never form a message, so
					// all of them are discarded.
					raw.clear(); // данные были, но тег не найден - очищаем данные
					return EC_NOT_FOUND;
				}
				break;
			}
			if (workIx == EC_UNSUFFUCIENT_DATA && prevWorkIx < 0)
				return EC_UNSUFFUCIENT_DATA;
			if (isEndFound == false){
				endIx = findTag(endBytes, workIx, true); // ищем первый конец после начала
				if (endIx == EC_NOT_FOUND || endIx == EC_UNSUFFUCIENT_DATA){
					// Выкидываем все до последнего стартового тега
					int workIx1 = findTag(begBytes, workIx, false);
					if (workIx1 >= 0){
						removeBeforeIndex(workIx1);
					}
						
					return EC_UNSUFFUCIENT_DATA;     // Не обнаружено корректное окончание сообщения.
				}
				isEndFound = true;
			}
			if (workIx > endIx || workIx < 0)
				break;
			prevWorkIx = workIx;
		}
		
		beginMsgIx = prevWorkIx;
		endMsgIx = endIx;
	
		if (beginMsgIx < 0 || endMsgIx < 0 || beginMsgIx >= raw.size() || beginMsgIx >=
			 endIx)
		{
			throw new VGException("Индексы такими не должны быть: (beginMsgIx < 0) || (endMsgIx < 0) и т.д.");
		}
		
		
		// Проверим, что байты контрольной суммы уже пришли
		int begCtrlSumIx = endMsgIx + END.length();
		// Reports insufficient data until both checksum bytes after '*' have arrived.
		if(raw.size() <  begCtrlSumIx + controlSumSize){
			return EC_UNSUFFUCIENT_DATA;
		}	
		
		return EC_OK;
	}

	
	/**
	 * Ищет тэг в сыром массиве raw
	 * tag - искомый тэг 
	 * startIx - стартовый индекс для поиска
	 * isFirst = true - искать первое включение, false - последнее
	 * Возвращает индекс или отрицательное значение:
	 * -2: недостаточно данных
	 * -3: тэг не найден
	 */
	private int findTag(byte [] tag, int startIx, boolean isFirst) throws VGException{
		
		int tagIx = 0; // указатель на текущий байт в теге
		int tagLen = tag.length;
		int lastBegIx = EC_NOT_FOUND;
		
		if(raw.size() == 0)
			return EC_UNSUFFUCIENT_DATA;
		if (startIx < 0 || startIx >= raw.size())
			throw new VGException("Индекс за пределы массива: (startIx < 0) || (startIx >= raw.size())");

		if (raw.size() <= tagLen)
			return EC_UNSUFFUCIENT_DATA;
		
		boolean isMatch = false;
		// The search restarts from the first tag byte on a mismatch. For the one-byte tags used
		// here, this is a plain byte search.
		for(int j = startIx; j < raw.size(); j++){
			if (tag[tagIx] == raw.get(j).byteValue()){
				tagIx += 1; 
			}
			else {
				tagIx = 0;
			}
			
			if (tagIx != 0 && tagIx == tagLen){   // тэг найден целиком
				lastBegIx = (j - tagLen + 1);
				if (isFirst)
					return lastBegIx;
				else {                            // продолжаем искать последнее включение
					tagIx = 0;
					isMatch = true;
				}
			} else if(tagIx != 0 && j == raw.size()-1 && !isMatch){ // тэг пришел не полностью
				return EC_UNSUFFUCIENT_DATA;
			}
		}
		// Holds the start of the last full match when isFirst is false, or EC_NOT_FOUND when there
		// was none.
		return lastBegIx;
	}
	
	
	
	private String getRawAsString(){
		int size = raw.size();
		if(size == 0)
			return "";
		byte []bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = raw.get(i).byteValue();
		return new String(bytes);
	}
	
	/**
	 * Удаляет из начала буфера removeLen байт.
	 */
	private void removeBeforeIndex(int removeLen){
		if (removeLen < 0)
			return;
		// Each remove(0) on a LinkedList is constant time. Removing n bytes therefore costs O(n).
		for (int i = 0; i < removeLen; i++)
			raw.remove(0);
	}
	
	// ----------------------------------------------------------------- TESTS --------------------------------------
	
	private void ___________TEST_CASES______(){
	}
	
	@SuppressWarnings("unused")
	private static void testGoodMsg(){
		try{
			if (!isTestGoodMsg)
				return;
			System.out.println("Test: GoodMsg");
			VGMsgBuffer msgBuf = VGMsgBuffer.getInstance();
 
		    msgBuf.addRawMsg("44$$xyz$$1)-23**45**987$$2)-**0C$$3)-999**0CAA".getBytes(), "44$$xyz$$1)-23**45**987$$2)-**0C$$3)-999**0CAA".length());
		    
		    System.out.println("Начальный Raw: " + msgBuf.getRawAsString());
		    
		    String result;
		    while ((result = msgBuf.getFormatedMsg()) != null){
		    	System.out.println("Result: `" + result + "`");
		    	System.out.println("промежуточный Raw: `" + msgBuf.getRawAsString() + "`");
		    }
		    
		    System.out.println("Конечный Raw: `" + msgBuf.getRawAsString() + "`");
		}catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
		
	
	private static void testFindTag(){
		System.out.println("Test: FindTag");
		
		try{
			if (!isTestFindTag)
				return;
			
			String msg = "0123$$68";
			int startIx = 0;
			boolean isFirst = false;
			System.out.println(msg + "; startIx=" + startIx);

			VGMsgBuffer inst = VGMsgBuffer.getInstance();
			inst.addRawMsg(msg.getBytes(),msg.length());
			byte [] beg = BEG.getBytes();
			int findTag = inst.findTag(beg, startIx, isFirst);
			System.out.println("Find IX=" + findTag);
		}catch (Throwable t)
		{
			t.printStackTrace();
		}

	}
	
	
	
	
	
	private static void testFindMsg(){
		try{
			if (!isFindMsg)
				return;
			System.out.println("Test: FindMsg");
			String [] arr = {"012345","$$23**", "$$23**67", "0$$34**6","01$$45**89$$hhshs"};
			
			int itCount = 1;
			for (String msg: arr){
				System.out.println("==>" + itCount);
				itCount ++;
				System.out.println(msg);
									
				VGMsgBuffer inst = VGMsgBuffer.getInstance();
				inst.clearRaw(); // очистим предыдущее
				inst.addRawMsg(msg.getBytes(), msg.length());
				int result = inst.findBegEndTagPosition();
				System.out.println("Find Msg Result=" + result);
				System.out.println("RAW: `" + inst.getRawAsString() + "`");
				System.out.println("beginIx = " + inst.beginMsgIx);
				System.out.println("endIx = " + inst.endMsgIx);
				System.out.println("- - - - - - - - - - - - - - - - - - - -");
			}
		}catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	
	
	
	
	
	private static void testN_Simple(){

			
	}
	
 
	
    /**
     * Контрольная сумма (XOR первых len байт)
     */
	public static byte calcControlSum(byte[] data, int len ){
		byte sum = 0;	
		for(int ii = 0; ii < len; ii++){			
			// XOR of all bytes. For example, 'A' (0x41) ^ 'B' (0x42) = 0x03.
			sum = (byte) (data[ii] ^ sum);		
		}	
		return sum;
	}
}
