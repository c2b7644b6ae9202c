package com.selnenor.configuration;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;

import javax0.license3j.Feature;
import javax0.license3j.HardwareBinder;
import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.KeyPairReader;
import javax0.license3j.io.LicenseReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class ini "digunakan" untuk mengecek validasi license dari suatu program.
 * 
 * 
 * Keterangan:
 * 
 * 	1. Class ini menggunakan license3j untuk membaca dan validate license.
 * 	   
 * 	   
 */
public class License4D {

	private enum LICENSE_STATUS {
		ENTERPRISE,
		STANDARD,
		TRIAL
	}
	
	static Logger logger = LogManager.getLogger(License.class.getName());

	/**
	 * Method ini dibuat untuk memastikan bahwa license yang ada (yang di-generate)
	 * sesuai dengan product yang dijalani.
	 * 
	 *
	 * @param productType - Merupakan product type yang sedang berjalan.
	 *                    Product type disini berbicara tentang jenis
	 *                    product yang ada.
	 * 
	 * 
	 * @return - Check this information
	 * 
	 *   		1. TRUE - User has a valid of license
	 *   		
	 *   		2. FALSE - User has an invalid or expired of license
	 * 
	 */
	@Deprecated
	public static Boolean isLicenseValid(final String productType) {
		return isLicenseValid(productType, null, null);
	}

	/**
	 * Method ini dibuat untuk memastikan bahwa license yang ada (yang di-generate)
	 * sesuai dengan product yang dijalani.
	 * 
	 *
	 * @param productType 		- Merupakan product type yang sedang berjalan.
	 *                    		  Product type disini berbicara tentang jenis product yang ada.
	 *                    		   
	 * 
	 * @param licenseFile		- Merupakan full path dari license.bin yang akan dibandingkan
	 *                     		  dengan public.key.
	 * 
	 * 
	 * @return - Check this information
	 * 
	 *   		1. TRUE - User has a valid of license
	 *   		
	 *   		2. FALSE - User has an invalid or expired of license
	 * 
	 */
	@Deprecated
	public static Boolean isLicenseValid(final String productType, final String licenseFile) {
		return isLicenseValid(productType, licenseFile, null);
	}

	/**
	 * Method ini dibuat untuk memastikan bahwa license yang ada (yang di-generate)
	 * sesuai dengan product yang dijalani.
	 * 
	 *
	 * @param productType 		- Merupakan product type yang sedang berjalan.
	 *                    		  Product type disini berbicara tentang jenis product yang ada.
	 *                    		   
	 * 
	 * @param licenseFile		- Merupakan full path dari license.bin yang akan dibandingkan
	 *                     		  dengan public.key.
	 * 
	 * 
	 * @param publicKeyFile		- Merupakan full path dari public.key yang akan dibandingkan
	 *                     		  dengan license.bin.
	 *
	 * 
	 * @return - Check this information
	 * 
	 *   		1. TRUE - User has a valid of license
	 *   		
	 *   		2. FALSE - User has an invalid or expired of license
	 * 
	 */
	@Deprecated
	public static Boolean isLicenseValid(final String productType, String licenseFile, String publicKeyFile) {
	
		Boolean result = false;
		
		try {
			String currentDirectory = System.getProperty("user.dir");
			
			/* Default license file */
			if (licenseFile == null) {
				licenseFile = currentDirectory + File.separator + "license" + File.separator + "license.bin";
			}

			/* Default public key file */
			if (publicKeyFile == null) {
				publicKeyFile = currentDirectory + File.separator + "license" + File.separator + "public.key";
			}

			logger.debug(new StringBuilder().append("License File: ").append(licenseFile).toString());
			logger.debug(new StringBuilder().append("Public Key File: ").append(publicKeyFile).toString());

			try (LicenseReader reader = new LicenseReader(licenseFile)) {
				License license = reader.read();
				
				try (KeyPairReader keyReader = new KeyPairReader(publicKeyFile)) {
					LicenseKeyPair kp = keyReader.readPublic();
					byte[]      key = kp.getPublic();

					if (!license.isOK(key)) {
						logger.warn("Invalid License Key.");
						return result;
					}

					result = validate(productType, license);
				} 
				catch (InvalidKeySpecException ex) {
					logger.error(Log.getAllStackTraces(ex));
				}
				catch (NoSuchAlgorithmException ex) {
					logger.error(Log.getAllStackTraces(ex));
				}
				catch (Exception ex) {
					logger.error(Log.getAllStackTraces(ex));
				}
			}
			catch (IOException ex) {
				logger.error(Log.getAllStackTraces(ex));
			}
			catch (Exception ex) {
				logger.error(Log.getAllStackTraces(ex));				
			}
		}
		catch (Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}

	/**
	 * Method ini dibuat agar user tidak perlu melakukan pengecekan
	 * terhadap file public.key.
	 * 
	 *
	 * @param productType - Merupakan product type yang sedang berjalan.
	 *                    Product type disini berbicara tentang jenis
	 *                    product yang ada.
	 * 
	 * 
	 * @return - Check this information
	 * 
	 *   		1. TRUE - User has a valid of license
	 *   		
	 *   		2. FALSE - User has an invalid or expired of license
	 * 
	 */
	public static Boolean isLicenseValid(final byte[] key, final String productType) {
		return isLicenseValid(key, productType, null);
	}

	/**
	 * Method ini dibuat agar user tidak perlu melakukan pengecekan
	 * terhadap file public.key.
	 * 
	 *
	 * @param productType 		- Merupakan product type yang sedang berjalan.
	 *                    		  Product type disini berbicara tentang jenis product yang ada.
	 *                    		   
	 * 
	 * @param licenseFile		- Merupakan full path dari license.bin yang akan dibandingkan
	 *                     		  dengan key.
	 * 
	 * 
	 * @return - Check this information
	 * 
	 *   		1. TRUE - User has a valid of license
	 *   		
	 *   		2. FALSE - User has an invalid or expired of license
	 * 
	 */
	public static Boolean isLicenseValid(final byte[] key, final String productType, String licenseFile) {
	
		Boolean result = false;
		
		try {
			String currentDirectory = System.getProperty("user.dir");
			
			/* Default license file */
			if (licenseFile == null) {
				licenseFile = currentDirectory + File.separator + "license" + File.separator + "license.bin";
			}

			logger.debug(new StringBuilder().append("License File: ").append(licenseFile).toString());

			try (LicenseReader reader = new LicenseReader(licenseFile)) {
				License license = reader.read();
				
				if (!license.isOK(key)) {
					logger.warn("Invalid License Key.");
					return result;
				}

				result = validate(productType, license);
			}
			catch (IOException ex) {
				logger.error(Log.getAllStackTraces(ex));
			}
			catch (Exception ex) {
				logger.error(Log.getAllStackTraces(ex));				
			}
		}
		catch (Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}

	/**
	 * Method ini "digunakan" untuk me-return license feature dalam bentuk
	 * key/value pair, dibaca dari baris license.bin yang mengandung "feature".
	 * 
	 * 
	 * @return - Map key/value dari license feature.
	 * 
	 * 
	 */
	@Deprecated
	public static Map<String, String> getLicenseConfiguration() {
		Map<String, String> result = null;
		try {
			result = new HashMap<String, String>();
			String currentDirectory = System.getProperty("user.dir");
			
			/* Defines the configuration file */
			String licenseConfigurationFile = currentDirectory + "/license/" + "license.bin";

			logger.debug(new StringBuilder().append("License Configuration File: ").append(licenseConfigurationFile).toString());

			/* Creates new file object */
			File file = new File(licenseConfigurationFile);

			/** Reads the file */
			Scanner fileScanner = new Scanner(file);

			/* Loops for every line in the file */
			while (fileScanner.hasNextLine()) {
				String line = fileScanner.nextLine();

				if ((line == null) || (line == "")) {
					continue;
				}

				if (!line.contains("feature")) {
					continue;
				}

				String[] values = line.split("=");

				if (values.length >= 2) {
					String[] values0 = values[0].split("[\\s:]");

					result.put(values0[1], values[1]);
				}
			}
			
			/* Closes the file scanner */
			fileScanner.close();
		}
		catch (Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}

	/**
	 * Method ini "digunakan" untuk me-return license feature dalam bentuk
	 * key/value pair dari license.bin di direktori default.
	 * 
	 * 
	 * @return - Map key/value dari license feature.
	 * 
	 * 
	 */
	public static Map<String, String> parsingLicenseConfiguration() {
		return parsingLicenseConfiguration(null);
	}
	
	/**
	 * Method ini "digunakan" untuk me-return license feature dalam bentuk
	 * key/value pair. Untuk license selain TRIAL, EXPIRED_DATE dihapus dan
	 * LICENSE_ID ditambahkan.
	 * 
	 * 
	 * @return - Map key/value dari license feature.
	 * 
	 * 
	 */
	public static Map<String, String> parsingLicenseConfiguration(String licenseConfigurationFile) {
		Map<String, String> result = null;
		try {
			result = new TreeMap<String, String>();
			if (licenseConfigurationFile == null) {
				String currentDirectory = System.getProperty("user.dir");
				/* Defines the configuration file */
				licenseConfigurationFile = currentDirectory + "/license/" + "license.bin";
			}

			logger.debug(new StringBuilder().append("License Configuration File: ").append(licenseConfigurationFile).toString());

			try (LicenseReader reader = new LicenseReader(licenseConfigurationFile)) {
				License license = reader.read();
				final Map<String, Feature> features = license.getFeatures();

				for (Map.Entry<String, Feature> entry : features.entrySet()) {
					result.put(entry.getKey(), String.valueOf(entry.getValue()).split("=")[1]);
				}
				
				/* licenseSignature and signatureDigest are left out of the result */
				result.remove("licenseSignature");
				result.remove("signatureDigest");

				if (!result.get("PRODUCT_LICENSE").equals(LICENSE_STATUS.TRIAL.toString())) {
					result.remove("EXPIRED_DATE");
					result.put("LICENSE_ID", result.get("licenseId"));
				}
				
				result.remove("licenseId");
				
				result.forEach((key, value) -> logger.debug(new StringBuilder().append(key).append(":").append(value).toString()));
			}
			catch (IOException ex) {
				logger.error(Log.getAllStackTraces(ex));
			}
			catch (Exception ex) {
				logger.error(Log.getAllStackTraces(ex));
			}
		}
		catch (Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}

	/**
	 * Method ini bersifat private yang "digunakan" untuk melakukan
	 * pengecekan / validasi terhadap konfigurasi license dari suatu product
	 * program.
	 *
	 *
	 * @param productType   - Merupakan product type yang sedang berjalan.
	 *                      Product type disini berbicara tentang jenis
	 *                      product yang ada.
	 * 
	 * 
	 * @param license       - Merupakan object yang sudah berisi nilai/keterangan license.
	 *                      
	 *
	 * @return - Check this information
	 * 
	 *   		1. TRUE - User has a valid of license
	 *   		
	 *   		2. FALSE - User has an invalid or expired of license
	 * 
	 * 
	 */
	private static Boolean validate(final String productType, final License license) {
		Boolean result = false;

		try {
			
			/* Reads the product_license */
			final String licenseProductState = license.get("PRODUCT_LICENSE").getString();
			/* Reads the product type */
			final String licenseProductType = license.get("PRODUCT_TYPE").getString();
			/* Reads the customer */
			final String licenseCustomerName = license.get("CUSTOMER_NAME").getString();
			/* Reads the expired date */
			Date licenseExpiredDate = (license.get("EXPIRED_DATE") == null) ? new Date(0) : license.get("EXPIRED_DATE").getDate();
			license.setExpiry(licenseExpiredDate);
			/* Reads the UUID */
			UUID licenseUUID = (license.get("UUID") != null) ? license.get("UUID").getUUID() : UUID.randomUUID();
			UUID licenseId = (license.getLicenseId() != null) ? license.getLicenseId() : UUID.nameUUIDFromBytes(LICENSE_STATUS.TRIAL.toString().getBytes());

			/* Displays the license information for debugging purpose */
			logger.debug(new StringBuilder().append("License Product Type: ").append(licenseProductType).toString());
			logger.debug(new StringBuilder().append("License Customer Name: ").append(licenseCustomerName).toString());
			logger.debug(new StringBuilder().append("License Expired Date: ").append(licenseExpiredDate).toString());
			logger.debug(new StringBuilder().append("License UUID: ").append(licenseUUID).toString());
			logger.debug(new StringBuilder().append("License ID: ").append(licenseId).toString());

			boolean isProductTypeValid = false; // this parameter to make sure the productType is valid
			boolean isExpiredDateValid = false;	// this parameter to make sure the expired date is valid
			boolean isActivated = false;		// this parameter to determine the license is activated

			/* Confirms the product license */
			if (licenseProductType.equals(productType)) {
				isProductTypeValid = true;

				logger.info("Valid Product Type.");
			} 
			else {
				logger.warn(new StringBuilder().append("Invalid Product Type.").append(" ").append("This license product type").append(" ").append("is").append(" ").append(licenseProductType).append(".").append(" ").append("But, this application product type is").append(" ").append(productType).append(".").toString());
			}

			/* Confirms the expired date */
			if (licenseId != null && licenseProductState.equals(LICENSE_STATUS.TRIAL.toString())) {
				if ((licenseExpiredDate != null) && !license.isExpired()) {
					isExpiredDateValid = true;
					
					logger.info("Valid Expired Date.");
				} 
				else {
					logger.warn(new StringBuilder().append("Invalid Expired Date.").append(" ").append("This license expired date is").append(" ").append(licenseExpiredDate).toString());
				}
			}

			if ((licenseProductState.equals(LICENSE_STATUS.ENTERPRISE.toString())) || (licenseProductState.equals(LICENSE_STATUS.STANDARD.toString()))) {
				isActivated = true;
				
				logger.info("License Activated");
			}

			HardwareBinder hwbinder = new HardwareBinder();

			/* Confirms the machine uuid */
			if (licenseUUID.equals(hwbinder.getMachineId())) {
				logger.info("Valid UUID.");
			}
			else {
				logger.warn(new StringBuilder().append("Invalid UUID.").append(" ").append("This license UUID is").append(" ").append(licenseUUID).append(".").append(" ").append("But, this machine UUID is").append(" ").append(hwbinder.getMachineId()).append(".").toString());
			}

			if (isProductTypeValid && (isExpiredDateValid || isActivated)) {
				result = true;

				logger.info("Valid License Features.");
			} 
			else {
				logger.warn("Invalid License Features. Please kindly check your product type, expired date, and/or machine UUID.");
			}
		} 
		catch (NoSuchAlgorithmException ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		catch (SocketException ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		catch (UnknownHostException ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		catch (Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}
}
