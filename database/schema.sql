-- Main database of the Ditto web application: the tables the DAO classes in com.selnenor.core read and
-- write, and the rows the program needs to be used at all. Loaded by .ci/run (see README).

CREATE TABLE IF NOT EXISTS `user` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `userName` VARCHAR(255) NULL,
  `password` VARCHAR(255) NULL,
  `firstName` VARCHAR(255) NULL,
  `lastName` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `countryCode` VARCHAR(255) NULL,
  `mobilePhone` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL,
  `isRemembered` TINYINT(1) NOT NULL DEFAULT 0,
  `maximumAttemptedLogin` INT NOT NULL DEFAULT 0,
  `resetPassword` TINYINT(1) NOT NULL DEFAULT 0,
  `distinguishedName` VARCHAR(255) NULL,
  `userPrincipal` VARCHAR(255) NULL,
  `commonName` VARCHAR(255) NULL,
  `guid` VARCHAR(255) NULL,
  `lastActivityTimestamp` DATETIME(3) NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `role` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL,
  `distinguishedName` VARCHAR(255) NULL,
  `guid` VARCHAR(255) NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `permission` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `project` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `agent` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `projectId` VARCHAR(255) NULL,
  `name` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL,
  `subType` VARCHAR(255) NULL,
  `serverId` VARCHAR(255) NULL,
  `connectionId` VARCHAR(255) NULL,
  `machineId` VARCHAR(255) NULL,
  `machineName` VARCHAR(255) NULL,
  `machineLocation` VARCHAR(255) NULL,
  `incomingEvent` INT NULL,
  `incomingTimestamp` DATETIME(3) NULL,
  `processedEvent` INT NULL,
  `processedEventInterval` INT NULL,
  `processedTimestamp` DATETIME(3) NULL,
  `outgoingEvent` INT NULL,
  `outgoingTimestamp` DATETIME(3) NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `data_source` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `projectId` VARCHAR(255) NULL,
  `name` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `phaseType` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL,
  `subType` VARCHAR(255) NULL,
  `dbHost` VARCHAR(255) NULL,
  `dbPort` VARCHAR(255) NULL,
  `dbUsername` VARCHAR(255) NULL,
  `dbPassword` VARCHAR(255) NULL,
  `dbSalt` VARCHAR(255) NULL,
  `dbName` VARCHAR(255) NULL,
  `dbTableName` VARCHAR(255) NULL,
  `file` LONGBLOB NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `data_source_io_mapping` (
  `dataSourceId` VARCHAR(64) NOT NULL NULL,
  `key` VARCHAR(191) NOT NULL NULL,
  `keyIndex` INT NULL,
  `dataType` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL,
  PRIMARY KEY (`dataSourceId`, `key`)
);

CREATE TABLE IF NOT EXISTS `model` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `dataSourceId` VARCHAR(255) NULL,
  `name` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  `status` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL,
  `subType` VARCHAR(255) NULL,
  `isBestModel` TINYINT(1) NULL,
  `isSelectedModel` TINYINT(1) NULL,
  `isExplainedModel` TINYINT(1) NULL,
  `isTrained` TINYINT(1) NULL,
  `isTested` TINYINT(1) NULL,
  `defaultConfiguration` TEXT NULL,
  `configuration` TEXT NULL,
  `correct` DOUBLE NULL,
  `incorrect` DOUBLE NULL,
  `total` DOUBLE NULL,
  `accuracy` DOUBLE NULL,
  `path` VARCHAR(255) NULL,
  `customFilePath` VARCHAR(255) NULL,
  `customModuleName` VARCHAR(255) NULL,
  `customMethodName` VARCHAR(255) NULL,
  `testingSize` DOUBLE NULL,
  `modelString` LONGBLOB NULL,
  `modelJSON` LONGBLOB NULL,
  `modelGraph` LONGBLOB NULL,
  `mainFile` LONGBLOB NULL,
  `secondaryFile` LONGBLOB NULL,
  `attributesHeader` LONGBLOB NULL,
  `createdUserId` VARCHAR(64) NULL,
  `createdTimestamp` DATETIME(3) NULL,
  `lastUpdatedUserId` VARCHAR(64) NULL,
  `lastUpdatedTimestamp` DATETIME(3) NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `master_code` (
  `type` VARCHAR(64) NOT NULL NULL,
  `key` VARCHAR(64) NOT NULL NULL,
  `value` VARCHAR(255) NULL,
  `parentKey` VARCHAR(255) NULL,
  `aliasValue` VARCHAR(255) NULL,
  `description` VARCHAR(255) NULL,
  PRIMARY KEY (`type`, `key`)
);

CREATE TABLE IF NOT EXISTS `project_product_mapping` (
  `projectId` VARCHAR(64) NOT NULL NULL,
  `productId` VARCHAR(64) NOT NULL NULL,
  PRIMARY KEY (`projectId`, `productId`)
);

CREATE TABLE IF NOT EXISTS `role_permission_mapping` (
  `roleId` VARCHAR(64) NOT NULL NULL,
  `permissionId` VARCHAR(64) NOT NULL NULL,
  PRIMARY KEY (`roleId`, `permissionId`)
);

CREATE TABLE IF NOT EXISTS `role_project_mapping` (
  `roleId` VARCHAR(64) NOT NULL NULL,
  `projectId` VARCHAR(64) NOT NULL NULL,
  PRIMARY KEY (`roleId`, `projectId`)
);

CREATE TABLE IF NOT EXISTS `user_role_mapping` (
  `userId` VARCHAR(64) NOT NULL NULL,
  `roleId` VARCHAR(64) NOT NULL NULL,
  PRIMARY KEY (`userId`, `roleId`)
);

-- The permissions the code checks, all given to the role ADMINISTRATOR
INSERT IGNORE INTO `permission` (`id`, `name`, `description`, `status`, `createdUserId`, `createdTimestamp`) VALUES
  (1, 'VIEW_USERS', 'View users', 'A', '1', NOW(3)),
  (2, 'ADD_USER', 'Add user', 'A', '1', NOW(3)),
  (3, 'EDIT_USER', 'Edit user', 'A', '1', NOW(3)),
  (4, 'DELETE_USER', 'Delete user', 'A', '1', NOW(3)),
  (5, 'ADD_PROJECT', 'Add project', 'A', '1', NOW(3)),
  (6, 'DELETE_PROJECT', 'Delete project', 'A', '1', NOW(3)),
  (7, 'UPDATE_DATA_SOURCE', 'Update data source', 'A', '1', NOW(3)),
  (8, 'UPDATE_MAPPING', 'Update mapping', 'A', '1', NOW(3)),
  (9, 'UPDATE_MODELS', 'Update models', 'A', '1', NOW(3)),
  (10, 'IMPORT_MODEL', 'Import model', 'A', '1', NOW(3)),
  (11, 'VIEW_MODEL', 'View model', 'A', '1', NOW(3)),
  (12, 'REPORT_MODELS', 'Report models', 'A', '1', NOW(3)),
  (13, 'TRAIN_MODELS', 'Train models', 'A', '1', NOW(3)),
  (14, 'TEST_EVALUATION', 'Test evaluation', 'A', '1', NOW(3)),
  (15, 'MANUAL_EVALUATION', 'Manual evaluation', 'A', '1', NOW(3)),
  (16, 'VIEW_DATA_SUBSET', 'View data subset', 'A', '1', NOW(3)),
  (17, 'EXPORT_DATA_TO_EXCEL', 'Export data to excel', 'A', '1', NOW(3)),
  (18, 'UPDATE_ACTIVITY_STATUS', 'Update activity status', 'A', '1', NOW(3)),
  (19, 'RUN_ACTIVITY', 'Run activity', 'A', '1', NOW(3)),
  (20, 'VIEW_SERVER_LOG', 'View server log', 'A', '1', NOW(3)),
  (21, 'VIEW_CLIENT_LOG', 'View client log', 'A', '1', NOW(3)),
  (22, 'RESET_PASSWORD', 'Reset password', 'A', '1', NOW(3)),
  (23, 'UNLOCK_USER', 'Unlock user', 'A', '1', NOW(3)),
  (24, 'AGENT_PROJECT_MAPPING', 'Agent project mapping', 'A', '1', NOW(3));

INSERT IGNORE INTO `role` (`id`, `name`, `description`, `status`, `type`, `createdUserId`, `createdTimestamp`) VALUES
  (1, 'ADMINISTRATOR', 'Administrator', 'A', 'I', '1', NOW(3));

INSERT IGNORE INTO `role_permission_mapping` (`roleId`, `permissionId`) SELECT '1', `id` FROM `permission`;

-- The internal administrator: user name admin, initial password Admin2026 (scrypt hash, as DittoPasswordEncoder makes it)
INSERT IGNORE INTO `user` (`id`, `userName`, `password`, `firstName`, `lastName`, `email`, `status`, `type`, `createdUserId`, `createdTimestamp`) VALUES
  (1, 'admin', '$s0$e0801$1MfANblCUmAdbU9A7arVWA==$6EJa+QVb9CmLwKdhhg5x9aEBtlNMo19ML41DmkhCsIk=', 'System', 'Administrator', 'admin@localhost', 'A', 'I', '1', NOW(3));

INSERT IGNORE INTO `user_role_mapping` (`userId`, `roleId`) VALUES ('1', '1');

-- The model subtypes that Training creates for every project
INSERT IGNORE INTO `master_code` (`type`, `key`, `value`, `parentKey`, `aliasValue`, `description`) VALUES
  ('MODEL_SUBTYPE', 'JRIP', 'JRip', 'RULE', 'JRip', 'JRip model'),
  ('MODEL_SUBTYPE', 'DECISION_TABLE', 'DecisionTable', 'RULE', 'DecisionTable', 'DecisionTable model'),
  ('MODEL_SUBTYPE', 'PART', 'PART', 'RULE', 'PART', 'PART model'),
  ('MODEL_SUBTYPE', 'J48', 'J48', 'TREE', 'J48', 'J48 model'),
  ('MODEL_SUBTYPE', 'RANDOM_FOREST', 'RandomForest', 'TREE', 'RandomForest', 'RandomForest model'),
  ('MODEL_SUBTYPE', 'RANDOM_TREE', 'RandomTree', 'TREE', 'RandomTree', 'RandomTree model'),
  ('MODEL_SUBTYPE', 'CUSTOM', 'Custom', 'CUSTOM', 'Custom', 'Custom model');
