/*
 * Drives a contact smart card in one reader slot through a shared Reader: reset powers the slot
 * and returns the card's answer as hex, the two transmit methods send a command and return the
 * reply payload, and powerDown switches the slot off. Each method builds a frame of 0x02, two
 * length bytes, slot byte, command byte, a zero byte, data, an XOR check byte and 0x03, then
 * passes it to Reader.dataExchange. Reply bytes 3 and 4 hold the status, where zero means success.
 * Every method first needs an open Reader, else it throws ReaderException.
 */
package com.mw.reader;

public class SmartCard {
	
	private Reader m_reader;// reader object
	
	public SmartCard(Reader reader) {
		m_reader = reader;
	}

	/**
	 * 智能卡上电
	 */
    public String reset(int index) throws ReaderException {
    	String strResult = null;
    	byte[] data = null;
    	if(m_reader==null || !m_reader.isOpen()){
    		throw new ReaderException(ReaderException.STR_NOTOPEN);
    	}		
		byte[] bArraySend = new byte[8];
		bArraySend[0] = 0x02;
		bArraySend[1] = 0;
		bArraySend[2] = 0x03;
		// Only the low four bits of index are kept and ORed into 0xC0, so index 1 gives 0xC1 and
		// index 17 also gives 0xC1.
		bArraySend[3] = (byte)((0xC0)|(index&0x0F));
		bArraySend[4] = 0x30;
		bArraySend[5] = 0;
		// The check byte is the XOR of bytes 3 to 5; for index 0 it is 0xC0^0x30^0 = 0xF0.
		bArraySend[6] = (byte)(bArraySend[3]^bArraySend[4]^bArraySend[5]);
		bArraySend[7] = 0x03;

		data = m_reader.dataExchange(bArraySend, m_reader.getM_timeouts());		
		if(data!=null){	
			// The bytes are signed here, so a status byte at or above 0x80 makes the sum negative;
			// any nonzero value still counts as failure.
			int iStatus = data[3]*256 + data[4];
			if(iStatus!=0){//复位失败
				throw new ReaderException(ReaderException.STR_CPU_RESET);
			}
			int dataStartIndex = 6;
			if(data.length <= dataStartIndex+1){
				throw new ReaderException(ReaderException.STR_COMM);
			}
			// After byte 6 comes an id length at 7, then the id bytes, then an ATR length byte,
			// then the ATR. For example, id_len 4 puts the ATR length at index 12 and the ATR from
			// index 13. Signed reads make a length of 0x80 or more negative, and it is rejected.
			int id_len = data[dataStartIndex+1];
			if(id_len < 0 || dataStartIndex+id_len+2 >= data.length){
				throw new ReaderException(ReaderException.STR_COMM);
			}
			int atr_len = data[dataStartIndex+id_len+2];
			if(atr_len < 0 || dataStartIndex+id_len+3+atr_len > data.length){
				throw new ReaderException(ReaderException.STR_COMM);
			}
			byte[] bArrayInfo = new byte[atr_len];
			for(int i=0; i<bArrayInfo.length; i++){
				bArrayInfo[i] = data[dataStartIndex + id_len + 3 + i];
			}
			strResult = Tool.bytesToHexString(bArrayInfo);
		}else{//通讯失败
			throw new ReaderException(ReaderException.STR_COMM);
		}
		return strResult;
    }    
    
	/**
	 * 智能卡片交互
	 */
    public byte[] transmit(int index, byte[] src) throws ReaderException {		
    	byte[] dstData = null;
    	if(m_reader==null || !m_reader.isOpen()){
    		throw new ReaderException(ReaderException.STR_NOTOPEN);
    	}	
    	if(src==null){
    		throw new ReaderException(ReaderException.STR_PARAM + ReaderException.STR_PARAM_NULL);
    	}
    	if(src.length>m_reader.getM_ProtocolBuf()){
    		throw new ReaderException(ReaderException.STR_PARAM + ReaderException.STR_PARAM_TOOLONG);
    	}
    	//组包
    	byte[] data = new byte[8+src.length];
		byte bBcc = 0;
		data[0] = 0x02;
		// The length counts the data plus three bytes (slot, command, zero byte). For example, 5
		// data bytes give 8, so data[1] is 0 and data[2] is 8.
		data[1] = (byte) ((src.length+3) / 256);// Hi
	    data[2] = (byte) ((src.length+3) % 256);// Lo
	    data[3] = (byte)((0xC0)|(index&0x0F));
		data[4] = 0x31; 
		data[5] = 0;
		for(int i=0; i<src.length; i++){
			data[6+i] = src[i];
			bBcc ^= src[i]; 
		}
		// The check byte covers bytes 3 to 5 and every data byte, the same rule as in reset.
		bBcc ^= data[3]^data[4]^data[5];
		data[6+src.length] = bBcc;
		data[7+src.length] = 0x03;
		byte bArrayResult[] = null;
		byte bArrayRecive[] = null;
		//发 
		bArrayRecive = m_reader.dataExchange(data, m_reader.getM_timeouts());
		//收		
		if(bArrayRecive!=null){
			int iStatus = (bArrayRecive[3]&0xFF)*256 + (bArrayRecive[4]&0xFF);
			if(iStatus!=0){//通讯失败
				throw new ReaderException(ReaderException.STR_COMM);
			}
			// The payload is the length field minus those three bytes, copied from offset 6. For
			// example, a length field of 5 yields 2 payload bytes.
			int iInfoLen = (bArrayRecive[1]&0xFF)*256 + (bArrayRecive[2]&0xFF) - 3;
			if(iInfoLen < 0 || 6 + iInfoLen > bArrayRecive.length){
				throw new ReaderException(ReaderException.STR_COMM);
			}
			bArrayResult = new byte[iInfoLen];
			for(int i=0; i<bArrayResult.length; i++){
				bArrayResult[i] = bArrayRecive[6 + i];
			}
			dstData = bArrayResult;
		}else{//通讯失败
			throw new ReaderException(ReaderException.STR_COMM);
		}
		return dstData;		
    }    
	/**
	 * 智能卡片交互
	 */
    public String transmit(int index, String srcHexString) throws ReaderException {
    	
    	String strResult = null;
    	byte[] srcData = null;
    	byte[] dstData = null;
    	if(m_reader==null || !m_reader.isOpen()){
    		throw new ReaderException(ReaderException.STR_NOTOPEN);
    	}
    	if(srcHexString==null){
    		throw new ReaderException(ReaderException.STR_PARAM + ReaderException.STR_PARAM_NULL);
    	}
    	// A null result from the conversion is reported as input that is not hex.
    	srcData = Tool.hexStringToBytes(srcHexString);
    	if(srcData==null){
    		throw new ReaderException(ReaderException.STR_PARAM + ReaderException.STR_PARAM_NOSUPPORT);
    	}
    	if(srcData.length>m_reader.getM_ProtocolBuf()){
    		throw new ReaderException(ReaderException.STR_PARAM + ReaderException.STR_PARAM_TOOLONG);
    	}
    	try{
    		dstData = transmit(index, srcData);
    		strResult = Tool.bytesToHexString(dstData);
    	}
    	catch(ReaderException e){
    		// Errors from the byte-array overload are rethrown unchanged, so callers see the same
    		// messages from both overloads.
    		throw e;
    	}    	
		return strResult;		
    } 

	/**
	 * 智能卡下电
	 */
    public void powerDown(int index) throws ReaderException {
    	byte[] data = null;
    	if(m_reader==null || !m_reader.isOpen()){
    		throw new ReaderException(ReaderException.STR_NOTOPEN);
    	}			
		byte[] bArraySend = new byte[8];
		bArraySend[0] = 0x02;
		bArraySend[1] = 0;
		bArraySend[2] = 0x03;
		bArraySend[3] = (byte)((0xC0)|(index&0x0F));
		// Command 0x32, against 0x30 for reset and 0x31 for transmit; only the reply status is
		// checked.
		bArraySend[4] = 0x32;
		bArraySend[5] = 0;
		bArraySend[6] = (byte)(bArraySend[3]^bArraySend[4]^bArraySend[5]);
		bArraySend[7] = 0x03;

		data = m_reader.dataExchange(bArraySend, m_reader.getM_timeouts());		
		if(data!=null){	
			int iStatus = data[3]*256 + data[4];
			if(iStatus!=0){//下电失败
				throw new ReaderException(ReaderException.STR_CPU_POWERDOWN);
			}
		}else{//通讯失败
			throw new ReaderException(ReaderException.STR_COMM);
		}
    }     
    
	public static void main(String[] args) {

	}

}
