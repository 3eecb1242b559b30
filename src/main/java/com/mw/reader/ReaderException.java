/*
 * Each exception carries one message string, chosen from the constants below or passed in, and
 * getMessage and toString both return it. The no-argument constructor uses STR_DEVICE. SmartCard
 * throws these on failures, and for bad input it joins STR_PARAM with one detail constant into a
 * single message.
 */
package com.mw.reader;

public class ReaderException extends Exception {
	
	/**
	 * Used as a prefix, as in STR_PARAM + STR_PARAM_NULL or STR_PARAM + STR_PARAM_TOOLONG, so the
	 * caller sees one combined string.
	 */
	static final String STR_PARAM = "参数错误:";
	static final String STR_PARAM_NOSUPPORT = "输入的数据不是16进制字符串，请确保在\"0123456789ABCDEF\"范围内";
	static final String STR_PARAM_TOOLONG = "数据太长";
	
	static final String STR_PARAM_NULL = "无数据";
	static final String STR_PARAM_KEY_NULL = "密钥为空";
	static final String STR_PARAM_KEY_SIZE = "密钥长度错我，请输入6字节的密钥";
	
	static final String STR_PARAM_SECTOR_OVERFLOW = "扇区号不合法，S50卡最大为15，S70卡最大为39";
	static final String STR_PARAM_BLOCK_OVERFLOW = "块号不合法，S50卡最大为63，S70卡最大为255";
	static final String STR_PARAM_BLOCK_LENGTH = "块长度不合法，Mifare卡块长度为16字节大小";
	
	static final String STR_CPU_RESET = "智能卡复位失败";
	static final String STR_CPU_POWERDOWN = "智能卡下电失败";

	static final String STR_MIFARE_HALT = "关闭失败";
	static final String STR_MIFARE_RESET = "射频复位失败";
	static final String STR_MIFARE_OPEN = "打开卡片失败";
	static final String STR_MIFARE_AUTH = "认证密码失败";
	static final String STR_MIFARE_READ = "读数据失败";
	static final String STR_MIFARE_WRITE = "写数据失败";
	static final String STR_MIFARE_INITVALUE = "初始化值失败";
	static final String STR_MIFARE_INCREMENT = "增值失败";
	static final String STR_MIFARE_DECREMENT = "减值失败";
	static final String STR_MIFARE_RESTORE = "寄存值失败";
	static final String STR_MIFARE_TRANSFER = "转存值失败";	
	
	static final String STR_DEVICE = "操作成功";	
	static final String STR_COMM = "通讯失败";
	static final String STR_OPEN_FAILED = "打开读卡器失败";
	static final String STR_NOTOPEN = "设备未打开";
	
	/**
	 * The text lives here, not in the superclass, because the superclass message is never set;
	 * getMessage and toString are overridden to return this field.
	 */
	private String m_Message = STR_DEVICE;
	
	@Override
	public String getMessage() { return m_Message; }
	
	@Override
    public String toString() { return m_Message; }

	/**
	 * 空构造函数
	 */
    public ReaderException(){   	
    	m_Message = STR_DEVICE;
    }
    
	/**
	 * 带错误消息的构造函数
	 */
    public ReaderException(String detailMessage) {    	
    	// A null argument is stored as is, so getMessage would then return null.
    	m_Message = detailMessage;
    }

	public static void main(String[] args) {

	}

}
