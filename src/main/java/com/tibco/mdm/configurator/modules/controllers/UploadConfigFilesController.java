/*
 * Stores, reads and deletes configuration properties and configuration files for applications
 * through the injected DbConfigServerDao, scoping tenant properties by a tenant id read from
 * TenantStore's thread-local value. Tenant property keys take the form tenant##name, and reads
 * drop other tenants' keys unless the current tenant is null or "*". Adding properties first reads
 * the currently visible properties so that keys already stored are skipped, and each value passes
 * the same type check used for updates, with Password values encrypted by the cipher built in the
 * constructor. Replication copies the tenant properties of the configured default tenant to the
 * current tenant's prefix.
 */
package com.tibco.mdm.configurator.modules.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.aff.logclient.FOSLogger;
import com.tibco.fom.configShare.AppNameDescriptionEnum;
import com.tibco.fom.json.model.AddConfigRequest;
import com.tibco.fom.json.model.ConfValues;
import com.tibco.fom.json.model.ConfigCategory;
import com.tibco.fom.json.model.UpdateConfigProperty;
import com.tibco.mdm.configurator.modules.exception.InvalidInputException;
import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ApplicationPropertiesList;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.config.server.restapi.v1.DbConfigServer;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;
import com.tibco.om.th.TenantStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class UploadConfigFilesController implements DbConfigServer {

  private static final FOSLogger logger =
      AFFLoggerFactory.getFosLogger(UploadConfigFilesController.class);

  /**
   * Created once in the constructor and used only to encrypt Password values that lack the ENC
   * prefix.
   */
  private final EncrypterDecryptorUtil cipher;

  private final DbConfigServerDao dbConfigServerDao;

  /**
   * Source tenant whose tenant properties replicateTenantProperties copies.
   */
  @Value("${default.tenant.id}")
  private String defaultTenantId;

  /**
   * If getCipher throws, construction fails and the controller is not created.
   */
  public UploadConfigFilesController(DbConfigServerDao dbConfigServerDao) throws Exception {
    this.dbConfigServerDao = dbConfigServerDao;
    this.cipher = EncrypterDecryptorUtil.getCipher();
  }

  @Override
  public ResponseEntity<ApplicationPropertiesList> getAppConfigByApplication(String applicationid) {
    // Only logs here, and the DAO lookup below still runs with the null id.
    if (applicationid == null) {
      logger.error("getAppConfigByApplication",
          "Couldn't find the application name as request parameter");
    }
    Optional<List<ApplicationProperties>> list =
        dbConfigServerDao.getAppConfigByApplication(applicationid);
    try {

      // An empty Optional falls through to the 404 at the end, and a NoSuchElementException during
      // filtering yields 500. Only the 200 response carries a body, which
      // getAvailablePropertyKeyList relies on.
      if (list.isPresent()) {
        List<ApplicationProperties> propList = filterApplication(list.get());

        ApplicationPropertiesList applicationPropertiesList = new ApplicationPropertiesList();

        applicationPropertiesList.setCollection(propList);

        logger.info("getAppConfigByApplication", "Fetched properties for {} service",
            applicationid);

        return new ResponseEntity(applicationPropertiesList, HttpStatus.OK);
      }
    } catch (NoSuchElementException e) {
      logger.error("getAppConfigByApplication",
          "Couldn't find any configuration property for the applicationid {} ", applicationid);
      return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    return new ResponseEntity(HttpStatus.NOT_FOUND);

  }

  /**
   * Keeps non-tenant properties and those tenant properties whose key prefix matches the thread's
   * tenant. For tenant t1, keys t1##timeout and timeout are kept and t2##timeout is dropped. A
   * null tenant or "*" returns the given list itself.
   */
  public List<ApplicationProperties> filterApplication(List<ApplicationProperties> list) {
    List<ApplicationProperties> propList = new ArrayList<ApplicationProperties>();
    String tenantId = TenantStore.getThreadlocaltenantstore();
    if (null == tenantId || tenantId.equals("*")) {
      return list;
    }
    for (ApplicationProperties obj : list) {
      if (obj.isTenantProperty()) {
        // The segment before the first ## is the tenant, and a key without ## is compared whole.
        String[] keyArray = obj.getKey().split("##");
        if (keyArray[0].equals(tenantId)) {
          propList.add(obj);
        }
      } else {
        propList.add(obj);
      }
    }
    return propList;
  }

  /**
   * Streams every stored file of the application as one zip entry named by its stored file name.
   * An empty Optional still produces a valid, empty archive. Because ZipOutputStream rejects
   * duplicate entry names, two files with the same name stop the archive at the second one, and
   * the error is only logged.
   */
  @Override
  public void getConfigFilesByApplication(final HttpServletResponse response,
      final String applicationid) {
    response.setContentType("application/zip");
    response.setHeader("Content-Disposition", "attachment; filename=" + applicationid + ".zip");
    try (final ZipOutputStream zipOutputStream =
        new ZipOutputStream(response.getOutputStream());) {
      final Optional<List<ConfigurationFile>> configFiles = this.dbConfigServerDao
          .getConfigFilesByApplication(applicationid);
      if (configFiles.isPresent()) {
        for (final ConfigurationFile configurationFile : configFiles.get()) {
          final ZipEntry zipEntry = new ZipEntry(configurationFile.getFileName());
          zipOutputStream.putNextEntry(zipEntry);
          StreamUtils.copy(configurationFile.getContent(), zipOutputStream);
          zipOutputStream.closeEntry();
        }
      }
      // finish writes the zip central directory before try-with-resources closes the response
      // stream.
      zipOutputStream.finish();

    } catch (final Exception e) {
      // Errors while writing the archive are not reported to the caller.
      logger.error("getConfigFilesByApplication", "Error while writing the archive of {} files", applicationid, e);
    }

  }


  /**
   * Checks the app description, builds the new properties, and saves them in one DAO call.
   * InvalidInputException becomes 400 with its message in the ExceptionCause header, and any other
   * failure becomes 500.
   */
  @Override
  public ResponseEntity<Void> addConfigValue(AddConfigRequest addConfigRequest,
      String applicationid) {

    String methodName = "addConfigValue";

    logger.info(methodName, "Request Received to add config properties for {}", applicationid);

    try {
      validateAppDescription(applicationid, addConfigRequest.getAppDescription());

      List<ApplicationProperties> applicationPropertiesList = new ArrayList<>();

      int totalSize = createApplicationProperties(addConfigRequest, applicationid,
          applicationPropertiesList);

      // Counts only saved rows, so a request of 5 values with one bad type and one existing key
      // logs "3 out of 5".
      int savedSize = applicationPropertiesList.size();

      this.dbConfigServerDao.addAppConfig(applicationPropertiesList);

      logger.info(methodName, "{} out of {} Config values are added for {}.", savedSize, totalSize,
          applicationid);

      return new ResponseEntity<>(HttpStatus.ACCEPTED);
    } catch (InvalidInputException e) {
      logger.error(methodName, "+++++ {} +++++", e.getMessage());
      final HttpHeaders responseHeaders = new HttpHeaders();
      responseHeaders.add("ExceptionCause", e.getMessage());
      return new ResponseEntity<>(responseHeaders, HttpStatus.BAD_REQUEST);
    } catch (Exception e) {
      logger.error(methodName, "+++++ An error occurred while adding new configValue +++++", e);
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Accepts the request only when the application is known to AppNameDescriptionEnum and the
   * description matches ignoring case. A null request description never matches, so it is
   * rejected.
   */
  private void validateAppDescription(final String applicationid,
      final String requestAppDescription) {
    final String appDescription = AppNameDescriptionEnum.getAppDescriptionForAppName(applicationid);
    if (appDescription == null) {
      throw new InvalidInputException("Application " + applicationid + " doesn't exist");
    }
    if (!appDescription.equalsIgnoreCase(requestAppDescription)) {
      throw new InvalidInputException("Invalid App Description for application " + applicationid);
    }
  }

  /**
   * Fills the caller's list with properties whose value passes validateConfigProperty and whose
   * key is not already stored, and returns the number of submitted values. Existing keys come from
   * getAppConfigByApplication, so only properties visible to the current tenant count as existing.
   */
  private int createApplicationProperties(AddConfigRequest addConfigRequest, String applicationid,
      List<ApplicationProperties> applicationPropertiesList) throws Exception {

    int totalSize = 0;

    ResponseEntity<ApplicationPropertiesList> applicationList =
        this.getAppConfigByApplication(applicationid);
    Optional<List<String>> availableKeyListOptional = this.getAvailablePropertyKeyList(applicationList);

    for (ConfigCategory category : addConfigRequest.getCategories()) {
      for (ConfValues confValue : category.getConfValues()) {

        Optional<String> valueOptional =
            validateConfigProperty(confValue.getValue(), confValue.getValueType());
        // An empty key list (no stored config) makes this false, so nothing is treated as
        // existing.
        boolean present = availableKeyListOptional.filter(availableKeys -> availableProperties(confValue, availableKeys)).isPresent();

        // Counted before the checks, so invalid and already stored values are included in the
        // total.
        totalSize++;

        if (valueOptional.isPresent() && !present) {
          ApplicationProperties applicationProperties = new ApplicationProperties();
          if (confValue.isTenantProperty()) {
            String tenantId = TenantStore.getThreadlocaltenantstore();
            // Uses the same tenant##name format that filterApplication and availableProperties
            // match against, for example t1##timeout.
            applicationProperties.setKey(tenantId + "##" + confValue.getPropName());
          } else {
            applicationProperties.setKey(confValue.getPropName());
          }
          applicationProperties.setValue(valueOptional.get());
          applicationProperties.setDescription(confValue.getDescription());
          applicationProperties.setApplication(applicationid);
          applicationProperties.setAppDescription(addConfigRequest.getAppDescription());
          applicationProperties.setCategoryName(category.getCategoryName());
          applicationProperties.setCategoryDescription(category.getDescription());
          applicationProperties.setCategoryVisibility(category.getVisibility());
          applicationProperties.setPropertyVisibility(confValue.getPropertyVisibility());
          applicationProperties.setTenantProperty(confValue.isTenantProperty());
          applicationPropertiesList.add(applicationProperties);
        }
      }
    }
    return totalSize;
  }

  /**
   * Returns empty when the lookup response had no body, that is, on 404 or 500.
   */
  private Optional<List<String>> getAvailablePropertyKeyList(
      final ResponseEntity<ApplicationPropertiesList> applicationPropertiesList) {
    List<String> keyList = null;
    if (applicationPropertiesList.getBody() != null) {
      keyList = applicationPropertiesList.getBody().getCollection().stream()
          .map(ApplicationProperties::getKey).collect(Collectors.toList());
    }
    return Optional.ofNullable(keyList);
  }

  /**
   * Builds the key exactly as it would be stored, with the tenant prefix for tenant properties, so
   * the lookup matches stored keys. Logs a warning when the key exists.
   */
  private boolean availableProperties(ConfValues confValue, List<String> availableKeyList) {

    boolean isPropertyAlreadyExist;

    if (confValue.isTenantProperty()) {
      String propertyName = confValue.getPropName();
      String tenantId = TenantStore.getThreadlocaltenantstore();
      isPropertyAlreadyExist = availableKeyList.contains(tenantId + "##" + propertyName);
    } else {
      isPropertyAlreadyExist = availableKeyList.contains(confValue.getPropName());
    }

    if (isPropertyAlreadyExist) {
      logger.warn("availableProperties", "Property {} already exists. Skipping this.",
          confValue.getPropName());
    }

    return isPropertyAlreadyExist;
  }

  /**
   * totalSize counts requested entries and updatedSize counts those that passed validation. The
   * DAO receives only the valid map. JsonProcessingException maps to 400 and other failures to
   * 500.
   */
  @Override
  public ResponseEntity<Void> updateConfiguration(List<UpdateConfigProperty> updateRequest,
      String applicationid) {

    String methodName = "updateConfiguration";
    int totalSize = updateRequest.size();
    try {
      logger.info(methodName, "Request Received to updated config properties");

      Map<String, String> updateProperties = createApplicationProperties(updateRequest);

      int updatedSize = updateProperties.size();

      this.dbConfigServerDao.updateAppConfig(updateProperties, applicationid);

      logger.info(methodName, "{} out of {} properties are updated.", updatedSize, totalSize);

      return new ResponseEntity<>(HttpStatus.ACCEPTED);
    } catch (JsonProcessingException e) {
      logger.error(methodName, "+++++ An error occurred while editing configValue +++++", e);
      return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    } catch (Exception e) {
      logger.error(methodName, "+++++ An error occurred while editing configValue +++++", e);
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Maps the plain property name, with no tenant prefix, to its validated value and drops invalid
   * entries. If a name repeats, the later entry overwrites the earlier one in the HashMap.
   */
  private Map<String, String> createApplicationProperties(List<UpdateConfigProperty> updateRequest)
      throws Exception {

    Map<String, String> updatePropertiesMap = new HashMap<>();

    for (UpdateConfigProperty property : updateRequest) {
      Optional<String> valueOptional =
          validateConfigProperty(property.getValue(), property.getValueType());

      valueOptional.ifPresent(s -> updatePropertiesMap.put(property.getPropName(), s));
    }
    return updatePropertiesMap;
  }

  /**
   * Returns the value to store, or empty when it fails its type, and the type name is compared
   * ignoring case. Number accepts what NumberUtils.isCreatable accepts, such as 12, 1.5e3 or 0x1F,
   * but not abc. Boolean accepts values BooleanUtils.toBooleanObject maps to TRUE or FALSE, such
   * as true, yes, on or n. String passes unchanged, and any other type name yields empty.
   */
  private Optional<String> validateConfigProperty(String value, String type) throws Exception {

    if (type.equalsIgnoreCase("Number")) {
      if (!NumberUtils.isCreatable(value)) {
        logger.error("validateConfigProperty", "{} is not a number. Skipping this.", value);
        value = null;
      }
    } else if (type.equalsIgnoreCase("Boolean")) {
      if (BooleanUtils.toBooleanObject(value) == null) {
        logger.error("validateConfigProperty", "{} is not a boolean. Skipping this.", value);
        value = null;
      }
    } else if (type.equalsIgnoreCase("Password")) {
      // A value already carrying the ENC prefix is stored as given rather than encrypted again.
      if (!value.startsWith("ENC")) {
        value = cipher.encrypt(value);
      }
    } else if (!type.equalsIgnoreCase("String")) {
      logger.error("validateConfigProperty",
          "Unsupported type {}. Only Number, String, Boolean and Password are valid. Skipping this.",
          type);
      value = null;
    }
    return Optional.ofNullable(value);
  }

  /**
   * Passes the key list straight to the DAO, and any exception becomes 500.
   */
  @Override
  public ResponseEntity<Void> deleteConfig(List<String> deleteRequest, String applicationid) {

    String methodName = "deleteConfig";
    try {
      logger.info(methodName, "Request Received to delete config properties");

      this.dbConfigServerDao.deleteAppConfig(deleteRequest, applicationid);

      logger.info(methodName, "Config properties are deleted for application [{}]", applicationid);

      return new ResponseEntity<>(HttpStatus.ACCEPTED);
    } catch (Exception e) {
      logger.error("deleteConfig", "+++++ An error occurred while deleting configValue +++++", e);
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Reads the whole upload into memory and stores it under the application and original file name.
   * Only IOException is caught and turned into 500, so other exceptions leave the method.
   */
  @Override
  public ResponseEntity<Void> uploadConfigFile(final String applicationId,
      final MultipartFile file) {
    final String fileName = file.getOriginalFilename();
    try {
      logger.info("uploadConfigFile", "Request received to upload config file {} for application {}",
          fileName,
          applicationId);
      final byte[] content = file.getBytes();
      final ConfigurationFile configurationFile = new ConfigurationFile();
      configurationFile.setFileName(fileName);
      configurationFile.setContent(content);
      configurationFile.setAppName(applicationId);
      this.dbConfigServerDao.uploadConfigFile(configurationFile);
      logger.info("uploadConfigFile", "Config file {} for application {} uploaded successfully.",
          fileName, applicationId);
      return ResponseEntity.accepted().build();
    } catch (IOException e) {
      logger.info("uploadConfigFile", "Error while uploading config file {} for application {}",
          fileName, applicationId, e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
  }


  /**
   * Returns 404 with an ExceptionCause header when the default tenant has no tenant properties.
   * Otherwise it returns 202 after saving the copies that the target tenant lacks, which may be
   * none.
   */
  @Override
  public ResponseEntity<Void> replicateTenantProperties() {

    final String tenantIdToReplicate = TenantStore.getThreadlocaltenantstore();


    logger.info("replicateTenantProperties", "Received request to replicate tenant id from {} to {}",
        defaultTenantId, tenantIdToReplicate);

    final Optional<List<ApplicationProperties>> defaultTenantPropertiesOptional =
        this.dbConfigServerDao.fetchTenantProperties(defaultTenantId);

    if (defaultTenantPropertiesOptional.isPresent()) {

      final Set<String> availableTenantPropertyKeys = this.getAvailablePropertiesKeys(tenantIdToReplicate);

      final List<ApplicationProperties> defaultTenantProperties = defaultTenantPropertiesOptional.get();

      // Renaming must run before filtering so that existing keys are compared under the target
      // prefix. With default d and target t1, d##timeout becomes t1##timeout and is dropped if t1
      // already has it. peek changes the fetched objects in place, and collect keeps their
      // encounter order despite the parallel stream.
      final List<ApplicationProperties> replicatedApplicationProperties =
          defaultTenantProperties.parallelStream()
              .peek(this.renamePropertyName(tenantIdToReplicate))
              .filter(this.filterAvailableProperties(availableTenantPropertyKeys)).collect(Collectors.toList());

      if (!replicatedApplicationProperties.isEmpty()) {
        // The second number is the size of the target tenant's whole key set, not only the keys
        // that matched.
        logger.info("replicateTenantProperties",
            "Out of {} tenant properties, {} is/are already available for tenant {}.",
            defaultTenantProperties.size(), availableTenantPropertyKeys.size(),
            tenantIdToReplicate);
        this.dbConfigServerDao.addAppConfig(replicatedApplicationProperties);
        logger.info("replicateTenantProperties", "{} tenant properties are saved for tenant {}.",
            replicatedApplicationProperties.size(), tenantIdToReplicate);
      } else {
        logger.info("replicateTenantProperties",
            "All {} tenant properties are already available for tenant {}.",
            defaultTenantProperties.size(), tenantIdToReplicate);
      }
      return ResponseEntity.accepted().build();
    } else {
      logger.error("replicateTenantProperties",
          "No tenant Properties for default tenant {} is found.",
          defaultTenantId);
      final String exceptionCause = "No tenant Properties for default tenant " + defaultTenantId + " is found.";
      return ResponseEntity.notFound().header("ExceptionCause", exceptionCause).build();
    }
  }

  private Predicate<ApplicationProperties> filterAvailableProperties(
      final Set<String> availableTenantPropertyKeys) {
    // Keeps a property only when its renamed key is absent from the target tenant's keys.
    return Predicate.not(applicationProperty -> availableTenantPropertyKeys.contains(applicationProperty.getKey()));
  }


  private Consumer<ApplicationProperties> renamePropertyName(String tenantIdToReplicate) {
    return applicationProperty -> {
      // Keeps only the segment after the first ##, so a##b##c yields b. A key without ## throws
      // ArrayIndexOutOfBoundsException.
      final String propName = applicationProperty.getKey().split("##")[1];
      applicationProperty.setKey(tenantIdToReplicate + "##" + propName);
    };
  }

  /**
   * Returns an empty set when the target tenant has no tenant properties, so every default
   * property is copied.
   */
  private Set<String> getAvailablePropertiesKeys(
      final String tenantIdToReplicate) {
    final Optional<List<ApplicationProperties>> availableTenantProperties =
        this.dbConfigServerDao.fetchTenantProperties(tenantIdToReplicate);
    return availableTenantProperties.map(
            applicationProperties -> applicationProperties.parallelStream()
                .map(ApplicationProperties::getKey).collect(Collectors.toSet()))
        .orElseGet(HashSet::new);
  }
}
