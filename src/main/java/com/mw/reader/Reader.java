package com.mw.reader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class Reader {

	private UsbManager m_manager = null;
	private UsbDevice m_hidReader = null;
	private UsbDeviceConnection m_hidCom = null;

	
	private int m_timeouts = 5000;// 通讯超时时间ms
	public int getM_timeouts() { return m_timeouts; }
	private int m_intervalTimeout = 50; // 询问读卡器本次处理结束间隔时间ms

	private int m_ProtocolBuf = 400;

	public int getM_ProtocolBuf() {	return m_ProtocolBuf; }

	private final int HID_GETREPORT_TYPE = 0xa1; // Class + In
	private final int HID_SETREPORT_TYPE = 0x21; // Class + Out
	private final int HID_GETREPORT_REQUEST = 0x01;
	private final int HID_SETREPORT_REQUEST = 0x09;
	private final int HID_GETREPORT_VALUE = 0x0306; // report type 0x03, report ID 0x06
	private final int HID_SETREPORT_VALUE = 0x0306;
		
	/**
	 * class construction
	 */
	public Reader(UsbManager manager) {
		m_manager = manager;
	}

	public static boolean isSupported(UsbDevice device){
		boolean bSt = false;
		int iVID = device.getVendorId();
		int iPID = device.getProductId();
		if(   ((iVID==0x23a4) && (iPID==0x0210))
				|| ((iVID==0x10c4) && (iPID==0x82cd))  ){
			bSt = true;
		}		
		return bSt;
	}	
	
	/**
	 * open reader for use
	 * @param device
	 * @return open result
	 */
	public boolean open(UsbDevice device){			
		m_hidReader = device;
		UsbInterface intf = m_hidReader.getInterface(0);			
		m_hidCom = m_manager.openDevice(device);
		if(m_hidCom==null){
			return false;
		}
		if(!m_hidCom.claimInterface(intf, true)){
			close();
			return false;
		}
		return true;
	}

	/**
	 * close reader when finish using it
	 */
	public void close(){
		if(m_hidCom!=null){
			m_hidCom.close();
			m_hidCom = null;
		}
	}

	/**
	 * reader established
	 * @return open
	 */
	public boolean isOpen(){
		boolean bSt = false;
		if(m_hidCom!=null){
			bSt = true;
		}
		return bSt;
	}

	/**
	 * The buzzer will beep several times
	 * @param beepTimes	times
	 * @param interval	between times
	 * @param time	beep time
	 * @return communication status
	 */
	public int beep(byte beepTimes, byte interval, byte time) {
		byte[] bArraySend = null;
		byte[] bArrayRecive = null;
		int iStatus = -1;
		// Extra wait added to the base timeout so a long beep sequence finishes before the reply
		// read gives up; e.g. 3 beeps, interval 2, time 1 gives 3*(2-1+1)*100 = 600 ms. The bytes
		// are read unsigned, so a count at or above 0x80, as selectAnt sends, adds to the wait.
		int iExtraTimeOut = (beepTimes & 0xFF) * ((interval & 0xFF) - 1 + (time & 0xFF)) * 100;
		bArraySend = new byte[11];
		bArraySend[0] = 0x02;
		bArraySend[1] = 0;
		bArraySend[2] = 0x06;
		bArraySend[3] = 0;
		bArraySend[4] = 0x02;
		bArraySend[5] = 0;
		bArraySend[6] = beepTimes;
		bArraySend[7] = interval;
		bArraySend[8] = time;
		// Check byte is the XOR of every byte from offset 3 up to the last payload byte; the 0x02
		// start, the length and the 0x03 end byte are left out.
		bArraySend[9] = (byte) (bArraySend[3] ^ bArraySend[4] ^ bArraySend[5] ^ bArraySend[6] ^ bArraySend[7] ^ bArraySend[8]);
		bArraySend[10] = 0x03;
		bArrayRecive = dataExchange(bArraySend, m_timeouts + iExtraTimeOut);
		if (bArrayRecive != null) {
			// Status is the big-endian pair at offsets 3 and 4 and zero means success; the bytes
			// are read signed, so a byte at or above 0x80 makes the value negative.
			iStatus = bArrayRecive[3] * 256 + bArrayRecive[4];
			return iStatus;
		}
		return -1;
	}	
		
	/**
	 * select ant
	 * @param antNumber
	 * @return communication status
	 */
	public int selectAnt(byte antNumber) {
		byte bAnt = antNumber;
		// Adds 160 with byte wraparound, so antenna 0 is sent as 0xA0 in the beep-count slot; the
		// reader takes a beep count at or above that as an antenna selection.
		bAnt += 160;
		return beep(bAnt, (byte) 2, (byte) 2);

	}

	/**
	 * get firmware of the reader
	 * @return firmware
	 * @exception ReaderException if firmware not available
	 */
    public String getVer() throws ReaderException {
    	String strResult = null;
		byte[] data = null;
		byte[] bArrayInfo = null;
		if (m_hidCom == null) {
			throw new ReaderException(ReaderException.STR_NOTOPEN);
		}		
		byte[] bArraySend = new byte[8];
		bArraySend[0] = 0x02;
		bArraySend[1] = 0;
		bArraySend[2] = 0x03;
		bArraySend[3] = 0;
		bArraySend[4] = 0x01;
		bArraySend[5] = 0;
		bArraySend[6] = 0x01;
		bArraySend[7] = 0x03;

		data = dataExchange(bArraySend, m_timeouts);
		if (data != null) {
			int iStatus = data[3] * 256 + data[4];
			if (iStatus != 0) {
				throw new ReaderException(ReaderException.STR_COMM);
			}

			// The length field at offsets 1 and 2 also counts the two status bytes and the check
			// byte, so 3 is taken off to leave the text length, which starts at offset 6.
			int iInfoLen = (data[1] & 0xFF) * 256 + (data[2] & 0xFF) - 3;
			// Refuses a reply whose stated length goes past the bytes actually received, so the
			// copy below cannot run off the end.
			if (iInfoLen < 0 || 6 + iInfoLen > data.length) {
				throw new ReaderException(ReaderException.STR_COMM);
			}
			bArrayInfo = new byte[iInfoLen];
			for (int i = 0; i < bArrayInfo.length; i++) {
				bArrayInfo[i] = data[6 + i];
			}
			strResult = new String(bArrayInfo);
		} else {
			throw new ReaderException(ReaderException.STR_COMM);
		}
		return strResult;
       
    }
	
	/**
	 * 数据交换
	 */
	public synchronized byte[] dataExchange(byte [] src, int timeout) {
		byte bArrayRet[] = null;		
		int len = 0;
		
		if (m_hidCom == null) {
			return null;
		}
			m_hidCom.claimInterface(m_hidReader.getInterface(0), true);
		    // 发送请求到总线
			int iPackageTotal = 1;
			// Each report carries 254 frame bytes after the report ID, so frames of 255 bytes or
			// more go out as two reports; anything longer than 508 bytes does not fit.
			if(src.length >= 255){
				iPackageTotal = 2;
			}			
			int cur_send_len = 254;
			
			//分包发送
			int iNextSendIndex = 0;
            // Report ID 6 in byte 0; the rest is filled from the frame, and a short final part
            // leaves earlier bytes in the tail of the buffer.
            byte[] bArraySend = new byte[255];
            bArraySend[0] = 6;
			for(int frameindex=0; frameindex<iPackageTotal; frameindex++){
				if(frameindex == iPackageTotal-1){
					cur_send_len = src.length - iNextSendIndex;
				}
				// 拆发数据
	        	System.arraycopy(src, iNextSendIndex, bArraySend, 1, cur_send_len);
	        	//send
				len = m_hidCom.controlTransfer(
						HID_SETREPORT_TYPE,
						HID_SETREPORT_REQUEST,
						HID_SETREPORT_VALUE, 0,
						bArraySend, bArraySend.length, timeout);
				// 执行失败
		        if (len <= 0)
		            return null;
		        iNextSendIndex += cur_send_len;
			}
			
			// 读回应
			byte[] bArrayRecive = new byte[255];
			int cur_buf_len = 254;//单包有效数据字节
			int iPacketHeadLen = 9;//协议头长度
			int total_frame_length = 0;
			// 等待读卡器处理结束
			try {
				// Gives the reader time to finish before the single get-report; no polling
				// follows, so a slower reply is read early.
				Thread.sleep(m_intervalTimeout);
			} catch (Exception e) {
			}

			len = m_hidCom.controlTransfer(HID_GETREPORT_TYPE, HID_GETREPORT_REQUEST, HID_GETREPORT_VALUE, 0, bArrayRecive, bArrayRecive.length,  timeout);
			if (len < iPacketHeadLen){
				return null;
			}
			
			//计算协议(直接读回)
			total_frame_length = (bArrayRecive[2]&0xFF) * 256 + (bArrayRecive[3]&0xFF) + 5;
			if(total_frame_length <= cur_buf_len){
				if(len < total_frame_length + 1){
					return null;
				}
			}else if(total_frame_length > cur_buf_len * 2 || len < cur_buf_len + 1){
				return null;
			}
			bArrayRet = new byte[total_frame_length];
			if(total_frame_length<=cur_buf_len){
				System.arraycopy(bArrayRecive, 1, bArrayRet, 0, total_frame_length);
			}else{//分包读取
				System.arraycopy(bArrayRecive, 1, bArrayRet, 0, cur_buf_len);
				// Same get-report as above, to fetch the second part of the reply.
				len = m_hidCom.controlTransfer(HID_GETREPORT_TYPE, HID_GETREPORT_REQUEST, HID_GETREPORT_VALUE, 0, bArrayRecive, bArrayRecive.length,  timeout);
		    	if(len < 0 || len < total_frame_length - cur_buf_len + 1){
		    		return null;
		    	}
		    	System.arraycopy(bArrayRecive, 1, bArrayRet, cur_buf_len, total_frame_length - cur_buf_len);
			}
			
		return bArrayRet;
	}
	
	public static void main(String[] args) {
	}
}
