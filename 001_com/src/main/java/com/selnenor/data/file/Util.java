/*
 * Converts between files, byte arrays, JDBC Blobs and serialized objects, and compresses bytes or
 * UTF-8 strings in zlib format with Deflater and Inflater. The convert methods catch the checked
 * exceptions they meet and log the stack trace through Log.getAllStackTraces instead of throwing,
 * so callers must check what comes back. convertBlobToFile reads through convertBlobToBytes, which
 * frees the blob. decompressToString builds on decompress in the same way that compressingString
 * builds on compress.
 */
package com.selnenor.data.file;

import com.selnenor.configuration.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Util {
	
	static Logger logger = LogManager.getLogger(Util.class.getName());
	
	public static final String UTF_8 = "UTF-8";
	
	/**
	 * The whole file is read into memory before it is wrapped, and on any failure the result stays
	 * null.
	 */
	public static Blob convertFileToBlob(File file) {
		
		Blob result = null;
		
        try {
        	result = new SerialBlob(FileUtils.readFileToByteArray(file));
        } catch (FileNotFoundException e) {
        	logger.error(Log.getAllStackTraces(e));
        } catch (IOException e) {
        	logger.error(Log.getAllStackTraces(e));
        } catch (SerialException e) {
        	logger.error(Log.getAllStackTraces(e));
        } catch (SQLException e) {
        	logger.error(Log.getAllStackTraces(e));
        }
		return result;		
	}
	
	/**
	 * The temp file is made in the system temp directory with prefix "tempFile" and the default
	 * ".tmp" suffix. The blob is freed while it is read, so it cannot be used again after this
	 * call.
	 */
	public static File convertBlobToFile(Blob blob) {
		
		File result = null;
		
		try {
			result = File.createTempFile("tempFile", null);
			FileOutputStream fos = new FileOutputStream(result);
			fos.write(convertBlobToBytes(blob));
			fos.close();
		} catch (FileNotFoundException e) {
			logger.error(Log.getAllStackTraces(e));
		} catch (IOException e) {
			logger.error(Log.getAllStackTraces(e));
        }		
		
		return result;
	}
	
	/**
	 * The bytes go to a new temp file named as in convertBlobToFile, and nothing here deletes that
	 * file.
	 */
	public static File convertBytesToFile(byte[] byteArray) {
		
		File result = null;
		
		try {
			result = File.createTempFile("tempFile", null);
			FileOutputStream fos = new FileOutputStream(result);
			fos.write(byteArray);
			fos.close();
		} catch (FileNotFoundException e) {
			logger.error(Log.getAllStackTraces(e));
		} catch (IOException e) {
			logger.error(Log.getAllStackTraces(e));
        }		
		
		return result;
	}
	
	public static byte[] convertFileToBytes(File file) {
		
		byte[] result = null;		
		
		try {
			result = FileUtils.readFileToByteArray(file);
		} catch (FileNotFoundException e) {
			logger.error(Log.getAllStackTraces(e));
		} catch (IOException e) {
			logger.error(Log.getAllStackTraces(e));
		} 		
		
		return result;
	}
	
	public static Blob convertBytesToBlob(byte[] byteArray) {

		Blob result = null;
		
		try {
			result = new SerialBlob(byteArray);
			
		} catch (SerialException e) {		
			logger.error(Log.getAllStackTraces(e));		
		} catch (SQLException e) {			
			logger.error(Log.getAllStackTraces(e));		
		}
		return result;		
	}
	
	/**
	 * Blob positions start at 1, so this reads from the first byte through length(). free() then
	 * releases the blob, so later reads of it fail.
	 */
	public static byte[] convertBlobToBytes(Blob blob) {
		
		byte[] result = null;
		
		try {
			result = blob.getBytes(1, (int) blob.length());
			blob.free();
			
		} catch (SerialException e) {
			logger.error(Log.getAllStackTraces(e));			
		} catch (SQLException e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}
	
	/**
	 * An object that is not Serializable fails the cast, and that ClassCastException is caught
	 * with the rest, so null comes back.
	 */
	public static byte[] convertObjectToBytes(Object object) {
		
		byte[] result = null;
		
		try {
			result = SerializationUtils.serialize((Serializable) object);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));			
		}
		
		return result;
		
	}
	
	public static Object convertBytesToObject(byte[] byteArray) {
		
		Object result = null;
		
		try {
			result = SerializationUtils.deserialize(byteArray);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));			
		}
		
		return result;
		
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, and %02x treats a negative byte as unsigned, so
	 * {10, -1} gives "0aff".
	 */
	public static String convertBytesToHexString(byte[] byteArray) {
		 StringBuilder buf = new StringBuilder();

		 for (int i = 0; i < byteArray.length; i++) {
			 buf.append( String.format("%02x", byteArray[i]) );
		 }
		 return buf.toString();
	}
	
	/**
	 * Null input gives null. finish() marks the input as complete, so deflate keeps running until
	 * all output, header and trailer included, has been drawn off in 1024-byte pieces. The elapsed
	 * time goes to the debug log.
	 */
	public static byte[] compress(byte[] data) throws IOException {
		
		Timestamp t1 = new Timestamp(System.currentTimeMillis());
		byte[] compressed = null;
        try {
            if (data != null) {
                // Compressor with its best highest compression level
                Deflater compresser = new Deflater();
                compresser.setInput(data);
                // The level is set before the first deflate call, so it applies to the whole
                // stream.
                compresser.setLevel(Deflater.BEST_COMPRESSION);
                // Create output of the original size
                ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
                compresser.finish();

                byte[] buf = new byte[1024];
                while (!compresser.finished()) {
                    // Compress the data
                    int count = compresser.deflate(buf);
                    bos.write(buf, 0, count);
                }
				bos.close();
                compressed = bos.toByteArray();
            }
        } catch (IOException e) {
        }
        
        Timestamp t2 = new Timestamp(System.currentTimeMillis());
        
        logger.debug("\tCompress Binary Time : " + (t2.getTime() - t1.getTime()) + " ms");
		
		return compressed;
	}

	/**
	 * Null input gives null, and so does malformed or incomplete data, because the
	 * DataFormatException raised in the loop is caught below. Output grows in 1024-byte pieces
	 * until the stream's end marker is reached, so decompress(compress(x)) gives back x.
	 */
	public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
		
        byte[] decompressed = null;
        try {
            if (data != null) {
                Inflater decompresser = new Inflater();
                decompresser.setInput(data);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
                byte[] buf = new byte[1024];
                while (!decompresser.finished()) {
                    int count = decompresser.inflate(buf);
                    // Truncated or dictionary-based input can never finish
                    if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        // end() frees the inflater's native memory before the method leaves
                        // through the exception.
                        decompresser.end();
                        throw new DataFormatException("Incomplete compressed data");
                    }
                    bos.write(buf, 0, count);
                }
				bos.close();
                decompresser.end();
                decompressed = bos.toByteArray();
            }
        } catch (DataFormatException e) {
        } catch (IOException e) {
        }
        return decompressed;
	}	
	
	/**
	 * The text is encoded as UTF-8, so decompressToString decodes the same bytes back to the same
	 * text.
	 */
	public static byte[] compressingString(String string) throws IOException{
		return compress(string.getBytes(StandardCharsets.UTF_8));		
	}
	
	/**
	 * Null input returns null without a log entry. A null from decompress, meaning bad or
	 * incomplete data, is logged as a warning and also returns null.
	 */
	public static String decompressToString(byte[] compressedByte) throws IOException, DataFormatException {
		
		String result = null;
		if(compressedByte != null) {
			byte[] decompressed = decompress(compressedByte);
			if(decompressed != null) {
				result = new String(decompressed, StandardCharsets.UTF_8);
			} else {
                logger.warn("Binary is NULL");
			}
		}		
		return result;
	}

	
}
