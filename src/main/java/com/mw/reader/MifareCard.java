/*
 * Drives a Mifare card through a Reader by building one fixed-layout byte frame per operation and
 * sending it with the reader's dataExchange and its configured timeout. In every frame, index 2
 * gives how many bytes from index 3 go into the Tool.bcc checksum, and the checksum sits just
 * before the closing byte. Every reply is judged by the status bytes at indices 3 and 4. The
 * String authenticate converts its key and hands it to the byte[] overload, and initValue builds a
 * 16-byte block and hands it to write. Each public operation first checks that the shared reader
 * is set and open.
 */
package com.mw.reader;

/**
 * Mifare卡操作类
 */
public class MifareCard {
	/** 密钥类型, A密钥或B密钥 */
	public enum KeyType {
		KEY_A, KEY_B
	};

	/** 开口模式:标准方式或ALL方式 */
	public enum OpenMode {
		STD, ALL
	};

	/**
	 * Exact length that write demands, and the size of the block that initValue assembles.
	 */
	private static int MIFARE_BLOCK_LENGHT = 16;
	/**
	 * Upper bound on block numbers for every block operation; the number is then cast to one byte,
	 * so 255 is sent as 0xFF.
	 */
	private static int MIFARE_BLOCK_INDEX_MAX = 255;
	private static int MIFARE_SECTOR_MAX = 39;
	/**
	 * authenticate rejects keys of any other length, which keeps its frame at 16 bytes.
	 */
	private static int MIFARE_KEY_LENGTH = 6;

	/**
	 * Shared by every operation; it may be null here, which each call reports as the device not
	 * being open rather than failing at construction.
	 */
	private Reader m_reader;

	/**
	 * 构造函数
	 * 
	 * @param reader
	 *            ，设备操作类
	 */
	public MifareCard(Reader reader) {
		m_reader = reader;
	}

	/**
	 * 关闭Mifare卡, 切换到空闲状态，此时只响应WUPA(Wake-Up)命令。
	 * 
	 * @throws ReaderException
	 */
	public void halt() throws ReaderException {
		// Checked before any frame is built, so nothing is sent to a closed or missing device.
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");
		
		// Eight-byte frame: index 2 says that 3 bytes (indices 3 to 5) are checksummed, index 6
		// holds a placeholder for the checksum and index 7 closes the frame.
		byte[] sndData = new byte[8];
		sndData[0] = 0x02;
		sndData[1] = 0x00;
		sndData[2] = 0x03;
		sndData[3] = (byte) 0xc1;
		sndData[4] = 0x45;
		sndData[5] = 0x00;
		sndData[6] = 0;
		sndData[7] = 0x03;

		// The checksum is computed only after every other byte is in place and is then written
		// into the placeholder; changing indices 3-5 after this point would leave a stale
		// checksum.
		byte[] bytPacket = new byte[sndData[2]];
		System.arraycopy(sndData, 3, bytPacket, 0, bytPacket.length);
		sndData[6] = Tool.bcc(bytPacket);

		byte[] rcvData = m_reader.dataExchange(sndData,
				m_reader.getM_timeouts());
		// A null reply is reported as a communication failure, separate from a reply that carries
		// a nonzero status.
		if (rcvData == null)
			throw new ReaderException("通讯失败");

		// Although bytes are signed, this sum is zero only when both status bytes are zero, so any
		// other reply status counts as failure.
		int status = rcvData[3] * 256 + rcvData[4];
		if (status != 0)
			throw new ReaderException("关闭失败");
	}

	/**
	 * 射频复位(置卡复位、下电上电) 复位Mifare卡。
	 * 
	 * @throws ReaderException
	 */
	public void rfReset() throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		byte[] sndData = new byte[8];
		sndData[0] = 0x02;
		sndData[1] = 0x00;
		sndData[2] = 0x03;
		sndData[3] = (byte) 0xc1;
		// Same frame layout as halt; only the command byte at index 4 differs.
		sndData[4] = 0x4e;
		sndData[5] = 0x00;
		sndData[6] = 0;
		sndData[7] = 0x03;

		byte[] bytPacket = new byte[sndData[2]];
		System.arraycopy(sndData, 3, bytPacket, 0, bytPacket.length);
		sndData[6] = Tool.bcc(bytPacket);

		byte[] rcvData = m_reader.dataExchange(sndData,
				m_reader.getM_timeouts());
		if (rcvData == null)
			throw new ReaderException("通讯失败");

		int status = rcvData[3] * 256 + rcvData[4];
		if (status != 0)
			throw new ReaderException("射频复位失败");
	}

	/**
	 * 打开卡片 寻卡并返回找到的卡片的UID
	 * 
	 * @param openMode
	 *            开口模式:标准方式或ALL方式
	 * @return String UID字符串。
	 * @throws ReaderException
	 */
	public String openCard(OpenMode openMode) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		// Nine-byte frame with 4 checksummed bytes (indices 3-6): the mode occupies index 6, the
		// checksum goes to index 7 and the closing byte to index 8.
		byte[] bytSndData = new byte[9];
		bytSndData[0] = 0x02;
		bytSndData[1] = 0x00;
		bytSndData[2] = 0x04;
		bytSndData[3] = (byte) 0xc1;
		bytSndData[4] = 0x40;
		bytSndData[5] = 0x00;
		bytSndData[6] = (byte) openMode.ordinal();
		bytSndData[7] = 0x00;
		bytSndData[8] = 0x03;

		byte[] bytBCC = new byte[bytSndData[2]];
		System.arraycopy(bytSndData, 3, bytBCC, 0, bytBCC.length);
		bytSndData[7] = Tool.bcc(bytBCC);

		byte[] bytRcvData = m_reader.dataExchange(bytSndData,
				m_reader.getM_timeouts());
		if (bytRcvData == null)
			throw new ReaderException("通讯失败");

		String strResult = null;
		int iStatus = bytRcvData[3] * 256 + bytRcvData[4];
		if (iStatus != 0)
			throw new ReaderException("打开卡片失败");
		// The UID size is the reply length from bytes 1-2 minus 3; for example, length bytes
		// 0x00,0x07 give 4 UID bytes, copied from index 6 onward and then turned into text by
		// Tool.bytesToHexString.
		int iLenth = bytRcvData[1] * 256 + bytRcvData[2] - 3;
		byte[] bytUID = new byte[iLenth];
		for (int i = 0; i < bytUID.length; i++) {
			bytUID[i] = bytRcvData[6 + i];
		}
		strResult = Tool.bytesToHexString(bytUID);

		return strResult;
	}

	/**
	 * 认证密码
	 * 
	 * @param keyType
	 *            密钥类型
	 * @param blockNo
	 *            块号
	 * @param key
	 *            密码, 6字节
	 * @throws ReaderException
	 *             ,验证密码失败抛此异常
	 */
	public void authenticate(KeyType keyType, int blockNo, byte[] key)
			throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		if (key == null)
			throw new ReaderException("参数错误:密钥为空");

		if (key.length != MIFARE_KEY_LENGTH)
			throw new ReaderException("参数错误:密钥长度错我，请输入6字节的密钥");

		// With a 6-byte key the frame is 16 bytes long: index 2 holds 11, so the checksum covers
		// indices 3-13 (command, key type, block, key), lands at index 14, and the closing byte
		// goes to index 15.
		byte[] sndData = new byte[10 + key.length];
		sndData[0] = 0x02;
		sndData[1] = 0x00;
		sndData[2] = (byte) (key.length + 2 + 3);
		sndData[3] = (byte) 0xc1;
		sndData[4] = 0x5f;
		sndData[5] = 0x00;
		sndData[6] = (byte) keyType.ordinal();
		sndData[7] = (byte) blockNo;
		for (int i = 0; i < key.length; i++) {
			sndData[8 + i] = key[i];
		}
		sndData[8 + key.length] = 0;
		sndData[9 + key.length] = 0x03;

		byte[] bytPacket = new byte[sndData[2]];
		System.arraycopy(sndData, 3, bytPacket, 0, bytPacket.length);
		sndData[8 + key.length] = Tool.bcc(bytPacket);

		byte[] rcvData = m_reader.dataExchange(sndData,
				m_reader.getM_timeouts());
		if (rcvData == null)
			throw new ReaderException("通讯失败");

		int status = rcvData[3] * 256 + rcvData[4];
		if (status != 0)
			throw new ReaderException("认证密码失败");
	}

	/**
	 * 认证密码
	 * 
	 * @param keyType
	 *            密钥类型
	 * @param blockNo
	 *            块号
	 * @param key
	 *            密码, 十六进制字符串
	 * @throws ReaderException
	 *             ,验证密码失败抛此异常
	 */
	public void authenticate(KeyType keyType, int blockNo, String key)
			throws ReaderException {
		if (key == null)
			throw new ReaderException("参数错误:密钥为空");

		// Conversion is left to Tool.hexStringToBytes; the byte[] overload then applies its null,
		// length and block checks to the result, so a result that is null or not 6 bytes long is
		// rejected there.
		byte[] bkey = Tool.hexStringToBytes(key);
		authenticate(keyType, blockNo, bkey);
	}

	/**
	 * 读块
	 * 
	 * @param blockNo
	 *            块号
	 * @return byte[] 块数据
	 * @throws ReaderException
	 *             ,读块失败抛此异常
	 */
	public byte[] read(int blockNo) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		// Same 9-byte shape as openCard, with the block number at index 6 instead of the mode.
		byte[] bytSndData = new byte[9];
		bytSndData[0] = 0x02;
		bytSndData[1] = 0x00;
		bytSndData[2] = 0x04;
		bytSndData[3] = (byte) 0xc1;
		bytSndData[4] = 0x46;
		bytSndData[5] = 0x00;
		bytSndData[6] = (byte) blockNo;
		bytSndData[7] = 0x00;
		bytSndData[8] = 0x03;

		byte[] bytBCC = new byte[bytSndData[2]];
		System.arraycopy(bytSndData, 3, bytBCC, 0, bytBCC.length);
		bytSndData[7] = Tool.bcc(bytBCC);

		byte[] bytRcvData = m_reader.dataExchange(bytSndData,
				m_reader.getM_timeouts());
		if (bytRcvData == null)
			throw new ReaderException("通讯失败");

		int iStatus = bytRcvData[3] * 256 + bytRcvData[4];
		if (iStatus != 0)
			throw new ReaderException("读数据失败");
		// The data length is the reply length minus 3, copied from index 6; a reply carrying one
		// 16-byte block would therefore report a length of 19.
		int iLenth = bytRcvData[1] * 256 + bytRcvData[2] - 3;
		byte[] bytInfo = new byte[iLenth];
		for (int i = 0; i < bytInfo.length; i++) {
			bytInfo[i] = bytRcvData[6 + i];
		}

		return bytInfo;
	}

	/**
	 * 写块
	 * 
	 * @param blockNo
	 *            块号
	 * @param blockData
	 *            待写入数据, 16字节
	 * @throws ReaderException
	 *             ,写块失败抛此异常
	 */
	public void write(int blockNo, byte[] blockData) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		if (blockData == null)
			throw new ReaderException("参数错误:无数据");

		if (blockData.length != MIFARE_BLOCK_LENGHT)
			throw new ReaderException("参数错误:块长度不合法，Mifare卡块长度为16字节大小");

		// With 16 data bytes the frame is 25 bytes long: index 2 holds 20, covering indices 3-22,
		// so the checksum goes to index 23 and the closing byte to index 24.
		byte[] bytSndData = new byte[9 + blockData.length];
		bytSndData[0] = 0x02;
		bytSndData[1] = 0x00;
		bytSndData[2] = (byte) (blockData.length + 1 + 3);
		bytSndData[3] = (byte) 0xc1;
		bytSndData[4] = 0x47;
		bytSndData[5] = 0x00;
		bytSndData[6] = (byte) blockNo;
		for (int i = 0; i < blockData.length; i++) {
			bytSndData[7 + i] = blockData[i];
		}
		bytSndData[7 + blockData.length] = 0x00;
		bytSndData[8 + blockData.length] = 0x03;

		byte[] bytBCC = new byte[bytSndData[2]];
		System.arraycopy(bytSndData, 3, bytBCC, 0, bytBCC.length);
		bytSndData[7 + blockData.length] = Tool.bcc(bytBCC);

		byte[] bytRcvData = m_reader.dataExchange(bytSndData,
				m_reader.getM_timeouts());
		if (bytRcvData == null)
			throw new ReaderException("通讯失败");

		int iStatus = bytRcvData[3] * 256 + bytRcvData[4];
		if (iStatus != 0)
			throw new ReaderException("写数据失败");
	}

	/**
	 * 初始化钱包值
	 * 
	 * @param blockNo
	 *            块号
	 * @param value
	 *            钱包值
	 * @throws ReaderException
	 */
	public void initValue(int blockNo, int value) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		// Only the first 4 bytes of the Tool.intToByteArray result are used; their byte order is
		// whatever that helper produces, and it is repeated unchanged in the copies below.
		byte[] bValue = Tool.intToByteArray(value);
		byte[] blockData = new byte[MIFARE_BLOCK_LENGHT];
		for (int i = 0; i < 4; i++) {
			blockData[i] = bValue[i];
		}
		// The block is laid out as the value, its bitwise inverse and the value again, then the
		// block number, its inverse and both once more; for example, blockNo 5 gives bytes 12-15
		// as 0x05, 0xFA, 0x05, 0xFA.
		blockData[4] = (byte) ~blockData[0];
		blockData[5] = (byte) ~blockData[1];
		blockData[6] = (byte) ~blockData[2];
		blockData[7] = (byte) ~blockData[3];
		blockData[8] = blockData[0];
		blockData[9] = blockData[1];
		blockData[10] = blockData[2];
		blockData[11] = blockData[3];
		blockData[12] = (byte) blockNo;
		blockData[13] = (byte) ~blockData[12];
		blockData[14] = blockData[12];
		blockData[15] = blockData[13];

		// Goes through write, so the open check and the block-number check run again and the block
		// is sent as an ordinary 16-byte write.
		write(blockNo, blockData);
	}

	/**
	 * 钱包-增值
	 * 
	 * @param blockNo
	 *            目标块号
	 * @param value
	 *            增值量
	 * @throws ReaderException
	 */
	public void incrementValue(int blockNo, int value) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		byte[] bValue = Tool.intToByteArray(value);

		// Thirteen-byte frame: index 2 holds 8, covering indices 3-10 (command, block and 4 value
		// bytes), with the checksum at index 11 and the closing byte at index 12.
		byte[] bytSndData = new byte[13];
		bytSndData[0] = 0x02;
		bytSndData[1] = 0x00;
		bytSndData[2] = 0x08;
		bytSndData[3] = (byte) 0xc1;
		bytSndData[4] = 0x48;
		bytSndData[5] = 0x00;
		bytSndData[6] = (byte) blockNo;
		for (int i = 0; i < 4; i++) {
			bytSndData[7 + i] = bValue[i];
		}
		bytSndData[11] = 0x00;
		bytSndData[12] = 0x03;

		byte[] bytBCC = new byte[bytSndData[2]];
		System.arraycopy(bytSndData, 3, bytBCC, 0, bytBCC.length);
		bytSndData[11] = Tool.bcc(bytBCC);

		byte[] bytRcvData = m_reader.dataExchange(bytSndData,
				m_reader.getM_timeouts());
		if (bytRcvData == null)
			throw new ReaderException("通讯失败");

		int iStatus = bytRcvData[3] * 256 + bytRcvData[4];
		if (iStatus != 0)
			throw new ReaderException("增值失败");
	}

	/**
	 * 钱包-减值
	 * 
	 * @param blockNo
	 *            目标块号
	 * @param value
	 *            减值量
	 * @throws ReaderException
	 */
	public void decrementValue(int blockNo, int value) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		byte[] bValue = Tool.intToByteArray(value);

		byte[] bytSndData = new byte[13];
		bytSndData[0] = 0x02;
		bytSndData[1] = 0x00;
		bytSndData[2] = 0x08;
		bytSndData[3] = (byte) 0xc1;
		// Identical to incrementValue except for the command byte at index 4.
		bytSndData[4] = 0x49;
		bytSndData[5] = 0x00;
		bytSndData[6] = (byte) blockNo;
		for (int i = 0; i < 4; i++) {
			bytSndData[7 + i] = bValue[i];
		}
		bytSndData[11] = 0x00;
		bytSndData[12] = 0x03;

		byte[] bytBCC = new byte[bytSndData[2]];
		System.arraycopy(bytSndData, 3, bytBCC, 0, bytBCC.length);
		bytSndData[11] = Tool.bcc(bytBCC);

		byte[] bytRcvData = m_reader.dataExchange(bytSndData,
				m_reader.getM_timeouts());
		if (bytRcvData == null)
			throw new ReaderException("通讯失败");

		int iStatus = bytRcvData[3] * 256 + bytRcvData[4];
		if (iStatus != 0)
			throw new ReaderException("减值失败");
	}

	/**
	 * 钱包-寄存值
	 * 
	 * @param blockNo
	 *            目标块号
	 * @throws ReaderException
	 */
	public void restore(int blockNo) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		// Same 9-byte shape as read, carrying only the block number.
		byte[] bytSndData = new byte[9];
		bytSndData[0] = 0x02;
		bytSndData[1] = 0x00;
		bytSndData[2] = 0x04;
		bytSndData[3] = (byte) 0xc1;
		bytSndData[4] = 0x4a;
		bytSndData[5] = 0x00;
		bytSndData[6] = (byte) blockNo;
		bytSndData[7] = 0x00;
		bytSndData[8] = 0x03;

		byte[] bytBCC = new byte[bytSndData[2]];
		System.arraycopy(bytSndData, 3, bytBCC, 0, bytBCC.length);
		bytSndData[7] = Tool.bcc(bytBCC);

		byte[] bytRcvData = m_reader.dataExchange(bytSndData,
				m_reader.getM_timeouts());
		if (bytRcvData == null)
			throw new ReaderException("通讯失败");

		int iStatus = bytRcvData[3] * 256 + bytRcvData[4];
		if (iStatus != 0)
			throw new ReaderException("寄存值失败");
	}

	/**
	 * 钱包-转存值
	 * 
	 * @param blockNo
	 *            目标块号
	 * @throws ReaderException
	 */
	public void transfer(int blockNo) throws ReaderException {
		if (m_reader == null || !m_reader.isOpen())
			throw new ReaderException("设备未打开");

		if (blockNo > MIFARE_BLOCK_INDEX_MAX)
			throw new ReaderException("参数错误:块号不合法，S50卡最大为63，S70卡最大为255");

		byte[] bytSndData = new byte[9];
		bytSndData[0] = 0x02;
		bytSndData[1] = 0x00;
		bytSndData[2] = 0x04;
		bytSndData[3] = (byte) 0xc1;
		// Same frame as restore, with a different command byte at index 4.
		bytSndData[4] = 0x4b;
		bytSndData[5] = 0x00;
		bytSndData[6] = (byte) blockNo;
		bytSndData[7] = 0x00;
		bytSndData[8] = 0x03;

		byte[] bytBCC = new byte[bytSndData[2]];
		System.arraycopy(bytSndData, 3, bytBCC, 0, bytBCC.length);
		bytSndData[7] = Tool.bcc(bytBCC);

		byte[] bytRcvData = m_reader.dataExchange(bytSndData,
				m_reader.getM_timeouts());
		if (bytRcvData == null)
			throw new ReaderException("通讯失败");

		int iStatus = bytRcvData[3] * 256 + bytRcvData[4];
		if (iStatus != 0)
			throw new ReaderException("转存值失败");
	}

	public static void main(String[] args) {
	}
}
