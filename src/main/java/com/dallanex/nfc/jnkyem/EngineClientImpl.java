/*
 * Wraps an SJY49 security module engine behind IEngineClient. A constructor builds InitParams,
 * either from a given IP and port or from sjy49.cfg found beside the code's jar or class root, and
 * passes them to EngineFactory. Each public operation first needs a key block stored by
 * HSMSetBlock. It then checks lengths and types locally, calls the engine with that block cast to
 * a byte, and splits the returned bytes into EngineResult fields. Engine exceptions become result
 * codes instead of being thrown. release drops the engine and resets the block to -1.
 */
package com.dallanex.nfc.jnkyem;

import com.zentafen.BatchUtil;
import com.zentafen.emengine.EMException;
import com.zentafen.emengine.Engine;
import com.zentafen.emengine.EngineFactory;
import com.zentafen.emengine.InitParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加密机操作封装接口实现。
 * 提供加密机相关指令性操作，只针对加密机本身的操作。
 */
public class EngineClientImpl implements IEngineClient{
	private byte KEY_LEN_TW = 0x02;//密钥双倍长标识
	private byte KEY_LEN_TH = 0x03;//密钥三倍长标识
	private byte KEK_TYPE_DES = 0x01;
    private byte KEK_TYPE_PIN = 0x02;
    private byte KEK_TYPE_MAC = 0x03;
    private byte KEK_TYPE_DATA = 0x04;
    private byte MAC_XOR = 0x01;
    private byte MAC_ANSI_X9 = 0x01;
    private byte MAC_ANSI_X19 = 0x01;
    /**
     * -1 means no block is chosen, so every operation returns KEY_BLOCK before touching the engine
     * until HSMSetBlock stores another value.
     */
    private int keyBlock=-1;
	private static final int SUCCESS = 0; //交易成功
	private Engine engine;    //加密机
	private Map<String, keyInf> keyIndexMap;//密钥配置文件信息表

	/**
	 * 内部类，密钥信息配置。
	 */
	class keyInf
	{
		public byte KeyType;	//密钥类型
		public byte KeyVer;		//密钥版本号
		public byte KeyIndex;	//密钥索引号
		public String divMod;	//分散方式
		
		/**
		 * The input needs at least eight characters: two for divMod, then three hex pairs for
		 * type, version and index. For example "01"+"0A0B0C" gives divMod "01", KeyType 0x0A,
		 * KeyVer 0x0B and KeyIndex 0x0C.
		 */
		public keyInf(String cipherKeys)
		{
			this.divMod = cipherKeys.substring(0, 2);
			this.KeyType = doubleHexStrToByte(cipherKeys.substring(2, 4));
			this.KeyVer = doubleHexStrToByte(cipherKeys.substring(4, 6));
			this.KeyIndex = doubleHexStrToByte(cipherKeys.substring(6, 8));		
		}
	}
	
	/**
	 * 构造函数，从sjy49.cfg读取加密机参数。
	 */
	public EngineClientImpl() 
	throws Exception
	{
		// sjy49.cfg is looked up in the directory that getClassParentPath resolves, and a missing
		// or too short file throws before any engine exists.
		InitParams iniParams = getHsmParams();
		iniInfo(iniParams);
	}
	
	/**
	 * 构造函数。
	 */
	public EngineClientImpl(String hsmIp,int hsmPort)
	throws Exception
	{
		InitParams iniParams = new InitParams();
		iniParams.setEMMasterIp(hsmIp);
		iniParams.setEMMasterPort(hsmPort);
		iniParams.setEMType(Engine.EngineType_SJY49);
		iniInfo(iniParams);
	}
	
	private void iniInfo(InitParams iniParams)
	throws Exception
	{
		this.engine = EngineFactory.getEngine(iniParams);
	}
	
	/**
	 * 获取密钥信息配置表
	 * 密钥配置文件固定为配置机存放根目录下的sjy49.km文件。
	 * @return 密钥信息配置文件信息表
	 * @throws Exception  查询文件过程中如果有异常，抛出。
	 */
	private Map<String, keyInf> getKeyInfoMap()
	throws Exception
	{
		// The key file sits in the same directory as the configuration file, beside the jar or
		// above the class root.
		String filePath = getClassParentPath(this.getClass());
		filePath = filePath + "/sjy49.km";
		File file = new File(filePath);
		
		if(!file.exists())
		{
			throw new Exception("\u5bc6\u94a5\u914d\u7f6e\u6587\u4ef6" + file.getAbsolutePath() + "\u6587\u4ef6\u4e0d\u5b58\u5728");
		}
		
		List<String> lineDatas = ReadDatasFromFile(file,null);
		
		// The count is taken after comment and blank lines are filtered out, so at least two real
		// lines are needed.
		if(lineDatas == null || lineDatas.size() < 2)
		{
			throw new Exception("\u5bc6\u94a5\u914d\u7f6e\u6587\u4ef6\u884c\u6570\u9519\u8bef");
		}
			
		Map<String, keyInf> dataMap = new HashMap<String, keyInf>();
	
		for ( int i = 1; i < lineDatas.size()-1; i ++ )
		{//跳过首行和最后一行
			String[] strArray = getKeyInfoValue(lineDatas.get(i));
			// Field 1 is the map key. Fields 0 and 2 are joined to form the eight-character string
			// that keyInf slices. A duplicate field 1 overwrites the earlier entry.
			dataMap.put(strArray[1].trim(), new keyInf(strArray[0].trim()+strArray[2].trim()));
		}
 
		return dataMap;
	}
	
	
	/**
	 * 获取加密机参数配置
	 * 加密机配置文件固定为配置机存放根目录下的sjy49.cfg文件。
	 * @return 加密机初始化参数
	 * @throws Exception  查询文件过程中如果有异常，抛出。
	 */
	private InitParams getHsmParams()
	throws Exception
	{
		InitParams iniParams = new InitParams();
		String filePath = getClassParentPath(this.getClass());
		filePath = filePath + "/sjy49.cfg";
		File file = new File(filePath);
		
		if(!file.exists())
		{
			throw new Exception("\u52a0\u5bc6\u673a\u914d\u7f6e\u6587\u4ef6" + file.getAbsolutePath() + "\u4e0d\u5b58\u5728");
		}
		
		List<String> lineDatas = ReadDatasFromFile(file,null);
		
		if(lineDatas == null || lineDatas.size() < 3)
		{
			throw new Exception("\u52a0\u5bc6\u673a\u914d\u7f6e\u6587\u4ef6\u884c\u6570\u9519\u8bef");
		}
		
		// After filtering, index 1 must hold HSM_IP and index 2 normally holds HSM_PORT. If index
		// 2 carries another key, index 3 is tried, but only when more than four lines exist.
		String ipStr = getHsmInfoValue("HSM_IP",lineDatas.get(1));
		String portStr = getHsmInfoValue("HSM_PORT",lineDatas.get(2));
		
		if((portStr == null || "".equals(portStr)) && lineDatas.size() > 4){
			portStr = getHsmInfoValue("HSM_PORT",lineDatas.get(3));
		}
		
		// An empty or absent port falls back to 5000. A non-numeric port makes parseInt throw
		// NumberFormatException.
		if(portStr == null || "".equals(portStr.trim()))
			portStr = "5000";
		
		iniParams.setEMMasterIp(ipStr);
		iniParams.setEMMasterPort(Integer.parseInt(portStr));
		iniParams.setEMType(Engine.EngineType_SJY49);
	
		return iniParams;
	}



	/**
	 * Returns the trimmed text after '=' when the key matches, "" when nothing follows it, and
	 * null for a different key; a line without '=' throws. Because split breaks on every '=',
	 * "HSM_PORT = 6000" yields "6000", but a value with its own '=' keeps only its first part.
	 */
	private String getHsmInfoValue(String keyName,String lineData)
	throws Exception
	{
		if(lineData == null || lineData.trim().indexOf("=") < 0)
			throw new Exception(keyName+"\u503c\u83b7\u53d6\u9519\u8bef");
		
		lineData = lineData.trim();
		
		String lineArrayStr[] = lineData.split("=");
		if(lineArrayStr[0].trim().equals(keyName)){
			return  lineArrayStr.length > 1 ? lineArrayStr[1].trim() : "";
		}else
			return null;
	}
	
	/**
	 * 转换单行数据为结构化数据。
	 * @param lineData 单行数据
	 * @return 结构化数据
	 * @throws Exception 错误信息
	 */
	private String[] getKeyInfoValue(String lineData)
	throws Exception
	{
		if(lineData == null || lineData.trim().indexOf(":") < 0)
			throw new Exception("\u5bc6\u94a5\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef");
		
		// Only the part between the first and second ':' is used. That part must split on '|' into
		// at least three fields, or the method throws.
		String[] lineArray = lineData.split(":");
		if(lineArray.length < 2)
			throw new Exception("\u5bc6\u94a5\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef");
		
		lineArray = lineArray[1].split("\\|");
		if(lineArray.length < 3)
			throw new Exception("\u5bc6\u94a5\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef");
		
		for(int i = 0;i < lineArray.length; i++)
		{
			// All spaces are removed, including inner ones, so "0A 0B" becomes "0A0B" before hex
			// conversion.
			lineArray[i] = lineArray[i].replace(" ", "");
		}

		return lineArray;
	}
	
	/**
	 * 数据内容读取函数
	 * 从给定文件中读取行数据，跳过以#开头的行和空行
	 * @param file 目标文件
	 * @param lineCount 读取行数 为空时读取全部行
	 * @return 读取到的文件数据
	 * @throws IOException 如果读取文件过程中发生异常
	 */	
	private List<String> ReadDatasFromFile(File file, Integer lineCount)
	throws Exception
	{
	
		FileReader fileReader = null;
		List<String> lineDatas = new ArrayList<String>();
		// With lineCount null, lineNum stays 0 and the limit becomes 1, so the loop reads the
		// whole file. With a count, every physical line read is counted, including skipped comment
		// and blank lines.
		Integer lineNum = 0;
		boolean isAdd = false;
		if(lineCount!=null){
			isAdd = true;
		}else{
			lineCount = 1;	
		}
		
		try
		{
			String lineData = null;
			fileReader = new FileReader(file);
			BufferedReader buffReader = new BufferedReader(fileReader);
			while((lineData = buffReader.readLine()) != null && lineNum < lineCount)
			{
				if(isAdd) lineNum ++;
				// A line is dropped only when '#' is its very first character or when it is blank.
				// A '#' after leading spaces is kept.
				if(lineData.indexOf("#") != 0 && lineData.trim().length() >= 1)
					lineDatas.add(lineData);
			}
		}
		catch(IOException e)
		{
			throw new IOException("\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6" + file.getName() + "\u53d1\u751f\u9519\u8bef\uff1a" + e.getMessage());
		}
		finally
		{
			try
			{
				fileReader.close();
			}
			catch(Exception e)
			{
				throw new IOException("\u5173\u95ed\u6587\u4ef6\u6587\u4ef6" + file.getName() + "\u53d1\u751f\u9519\u8bef\uff1a" + e.getMessage());
			}
		}
		
		return lineDatas;
	}
	
	/**
	*  获取当前类的class所在的路径地址。
 	*/
	private String getClassParentPath(Class cls)
	{
		String result = null;
    	try 
    	{	
	 		// The code source location is a jar path or a class directory, URL-decoded so that
	 		// escaped characters such as %20 become literal.
	 		result = cls.getProtectionDomain().getCodeSource().getLocation().getPath();
	 		result =  URLDecoder.decode(result,"UTF-8");       		
	        // For a jar, appending ".." and canonicalising yields the jar's own directory; for
	        // example /opt/app/lib/x.jar resolves to /opt/app/lib.
	        if (result.endsWith(".jar")) 
	        {
	        	result = result + File.separator + ".." ;                
	        } 
	        else if (result.endsWith(".class"))
	        {
	            // Climbs one level per package segment plus one, using the package of this
	            // instance's class. With four segments that makes five levels.
	            int nParent = getClass().getPackage().getName().split("\\.").length+1;
	            for (int i=0;i<nParent;i++) {
	            	result = result + File.separator + ".." ;
	            }
	        }
			File file = new File(result);
			return file.getCanonicalFile().getPath();	
		} 
		catch (Exception e) 
		{
			throw new RuntimeException(e);	
		}
	}
	
	/**
	 * hex串转换为byte，取转换结果的第一个字节
	 */
	private byte doubleHexStrToByte(String hexStr)
	{
		byte[] result = BatchUtil.HexStringTobytes(hexStr);
		// Only the first byte of the conversion is used, so "0A0B" gives 0x0A.
		return result[0];
	}
	
	/**
	 * 随机生成一个指定长度的密钥加密密钥(KEK)。
	 *@param iKEKLen 生成密钥长度
	 *@return 结果中包含LMK加密的KEK密文和KEK明文
	 *@throws Exception
	 */
	public EngineResult HSMGenerateKEK(int iKEKLen) 
	throws Exception {
		byte[] bCipherKEKUndLMK = null;
		byte[] bPlainKEK = null;
		
		try {
			// Only -1 is rejected. Any other stored int is narrowed by the byte cast below, so
			// only its low eight bits reach the engine.
			if(-1==this.keyBlock)
				return new EngineResult(EngineResult.KEY_BLOCK);
			if(iKEKLen != 8 && iKEKLen != 16 && iKEKLen != 24) {
				return new EngineResult(EngineResult.ERR_DATALEN);
			}

			byte[] KEKValBs = engine.HSMGenerateKEK((byte)keyBlock, iKEKLen);
			
			//返回数据前iKEKLen字节为明文，其余为LMK加密的密文
			bPlainKEK = new byte[iKEKLen];
	        // With iKEKLen 16, bytes 0 to 15 are the plain KEK and all following bytes are the
	        // LMK-encrypted KEK.
	        System.arraycopy(KEKValBs, 0, bPlainKEK, 0, iKEKLen);
		    bCipherKEKUndLMK = new byte[KEKValBs.length - iKEKLen];
		    System.arraycopy(KEKValBs, iKEKLen, bCipherKEKUndLMK, 0, KEKValBs.length-iKEKLen);
		        
			// The plain KEK goes into the keyUndKEK slot, so getKeyUndKEK returns plaintext and
			// getKeyUndLMK returns the ciphertext.
			return new EngineResult(SUCCESS, bCipherKEKUndLMK, bPlainKEK);
		} catch (Exception e) {
			// An EMException passes the engine's own error code through as recode, except the
			// device's 10 (key does not exist), which becomes ERR_KEYNOTEXIST. Any other
			// exception becomes ERR_SYSTEM.
			if (e instanceof EMException) {
				e.printStackTrace();
				int errcode = ((EMException)e).getErrorCode();
				if(errcode == 10)
					errcode = EngineResult.ERR_KEYNOTEXIST;
				return new EngineResult(errcode, bCipherKEKUndLMK, bPlainKEK);
			}else{
				return new EngineResult(EngineResult.ERR_SYSTEM);
			}
		} 
	}
	
	/**
	 * 该函数用于计算数据的MAC。
	 * @param iKeyLen 密钥长度
	 * @param iAlg 算法类型
	 * @param bCipherMAKUndLMK LMK加密的MAC密钥
	 * @param iDataLen 数据长度
	 * @param bData 数据
	 * @return 结果中包含MAC
	 */
	public EngineResult HSMGenerateMac(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, int iDataLen, byte[] bData)
	throws Exception {
		byte[] bMac = null;
		
		try {
			if(-1==this.keyBlock)
				return new EngineResult(EngineResult.KEY_BLOCK);
			if(iKeyLen != 8 
					&& iKeyLen != 16 
					&& iKeyLen != 24){
				return new EngineResult(EngineResult.ERR_DATALEN);
			}
			// Algorithm 2 is the only accepted value, so any other number fails here with
			// ERR_KEYTYPE.
			if (iAlg != 2)
			{
				return new EngineResult(EngineResult.ERR_KEYTYPE);
			}
			// ERR_KEYLEN is returned when the key length or the data length disagrees with its
			// array.
			if (iKeyLen != bCipherMAKUndLMK.length || iDataLen != bData.length)
			{
				return new EngineResult(EngineResult.ERR_KEYLEN);
			}
			
			byte[] macValBs = engine.KeyCalc((byte)keyBlock, (byte)iAlg, iKeyLen, iDataLen, bCipherMAKUndLMK, bData);
			bMac = new byte[macValBs.length];
	        System.arraycopy(macValBs, 0, bMac, 0, macValBs.length);
	        
	        // This constructor leaves recode at its default 0, which callers read as success.
	        return new EngineResult(bMac);
		} catch (Exception e) {
			if (e instanceof EMException) {
				e.printStackTrace();
				int errcode = ((EMException)e).getErrorCode();
				if(errcode == 10)
					errcode = EngineResult.ERR_KEYNOTEXIST;
				return new EngineResult(errcode, bMac, null);
			}else{
				return new EngineResult(EngineResult.ERR_SYSTEM);
			}
		}
	}
    
    /**
     * 生成工作密钥，返回LMK加密和KEK加密的工作密钥密文。
     * @param iKeyLen 工作密钥长度
     * @param iKeyType 工作密钥类型
     * @param iKEKLen KEK长度
     * @param bKEKUndLMK LMK加密的KEK
     * @return 结果中包含LMK加密和KEK加密的工作密钥
     * @throws Exception
     */
    public EngineResult HSMGenerateWorkingKey(int iKeyLen,int iKeyType, int iKEKLen, byte[] bKEKUndLMK)
    throws Exception {
    	byte[] bCipherKeyUndLMK = null;
    	byte[] bCipherKeyUndKEK = null;
    	
    	try {
    		if(-1==this.keyBlock)
				return new EngineResult(EngineResult.KEY_BLOCK);
    		if(iKeyLen != 8 
    				&& iKeyLen != 16 
					&& iKeyLen != 24){
    			return new EngineResult(EngineResult.ERR_DATALEN);
    		}
			// The key type may be 2 or 3 only. iKEKLen is checked against the array length but not
			// limited to 8, 16 or 24.
			if(iKeyType != 2
					&& iKeyType != 3)
			{
				return new EngineResult(EngineResult.ERR_KEYTYPE);
			}
			if(iKEKLen != bKEKUndLMK.length)
			{
				return new EngineResult(EngineResult.ERR_KEYLEN);
			}
			
			byte[] wkValBs = engine.HSMGenerateWK((byte)keyBlock, iKeyLen, (byte)iKeyType, iKEKLen, bKEKUndLMK);
			// The first iKeyLen bytes of the engine reply are the LMK-encrypted key and the bytes
			// after them are the KEK-encrypted key.
			bCipherKeyUndLMK = new byte[iKeyLen];
	        System.arraycopy(wkValBs, 0, bCipherKeyUndLMK, 0, iKeyLen);
	        
	        bCipherKeyUndKEK = new byte[iKeyLen];
	        System.arraycopy(wkValBs, iKeyLen, bCipherKeyUndKEK, 0, wkValBs.length-iKeyLen);
	        
			return new EngineResult(SUCCESS, bCipherKeyUndLMK, bCipherKeyUndKEK);
		} catch (Exception e) {
			if (e instanceof EMException) {
				e.printStackTrace();
				int errcode = ((EMException)e).getErrorCode();
				if(errcode == 10)
					errcode = EngineResult.ERR_KEYNOTEXIST;
				return new EngineResult(errcode, bCipherKeyUndLMK, bCipherKeyUndKEK);
			}else{
				return new EngineResult(EngineResult.ERR_SYSTEM);
			}
		}
    }
    
	/**
	 * 校验MAC
	 * @param iKeyLen 密钥长度
	 * @param iAlg 算法类型
	 * @param bCipherMAKUndLMK LMK加密的MAC密钥
	 * @param bMac MAC信息
	 * @param iDataLen 数据长度
	 * @param bData 数据
	 * @return 校验通过时结果码为0，否则为-1或错误码
	 */
	public EngineResult HSMVerifyMac(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, byte[] bMac, int iDataLen
			, byte[] bData) throws Exception{
		try{
			if(-1==this.keyBlock)
				return new EngineResult(EngineResult.KEY_BLOCK);
    		if(iKeyLen != 8 
    				&& iKeyLen != 16 
					&& iKeyLen != 24)
    			return new EngineResult(EngineResult.ERR_DATALEN);
			if (iAlg != 2)
			{
				return new EngineResult(EngineResult.ERR_KEYTYPE);
			}
			// The MAC must be exactly 8 bytes, and this check comes before the key and data length
			// checks.
			if (bMac.length != 8)
			{
				return new EngineResult(EngineResult.ERR_MCALEN);
			}
			if (iKeyLen != bCipherMAKUndLMK.length || iDataLen != bData.length)
			{
				return new EngineResult(EngineResult.ERR_KEYLEN);
			}
			
			boolean verMac = engine.MacVerify((byte)keyBlock, (byte)iAlg, iKeyLen, iDataLen, bMac, bCipherMAKUndLMK, bData);
			// A failed verification returns -1, which has the same value as ERR_CONN, so callers
			// cannot tell the two apart by code alone.
			int success = -1;
			if(verMac)
				success = SUCCESS;
			return new EngineResult(success);
		}catch(Exception e){
			if (e instanceof EMException) {
				e.printStackTrace();
				int errcode = ((EMException)e).getErrorCode();
				if(errcode == 10) 
					errcode = EngineResult.ERR_KEYNOTEXIST;
				return new EngineResult(errcode);
			}else{
				return new EngineResult(EngineResult.ERR_SYSTEM);
			}
		}
	}
	
	/*
	 * 设置key block
	 * @param block 使用的密钥代号
	 * @return 设置后的key block
	 */
	public int HSMSetBlock(int block) throws Exception {
		// Any int is stored unchecked, including -1, which disables every operation again.
		this.keyBlock = block;
		return keyBlock;
	}
	
	public String getHsmMessageHead(){
		return null;
	}

	public void release()
	throws Exception
	{
		// After release, operations return KEY_BLOCK. If HSMSetBlock is called again, the null
		// engine causes NullPointerException, which is reported as ERR_SYSTEM.
		this.engine = null;
		this.keyBlock=-1;
	}
}
