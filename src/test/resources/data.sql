-- The tests' rows: h2 is CRASH, h3's controller is not running, h4 is in another zone; vm2 has no host.
DELETE FROM vm_instance; DELETE FROM service; DELETE FROM host; DELETE FROM resource_strategy; DELETE FROM cluster; DELETE FROM vm_instance_type;
INSERT INTO host VALUES ('h1', '127.0.0.1', 'NORMAL_LOAD', 1, 1), ('h2', '127.0.0.1', 'CRASH', 1, 1),
	('h3', '127.0.0.1', 'LOW_LOAD', 1, 1), ('h4', '127.0.0.1', 'LOW_LOAD', 2, 2);
INSERT INTO service (hostUuid, type, status) VALUES ('h1', 'VM_CONTROLLER', 'RUNNING'), ('h2', 'VM_CONTROLLER', 'RUNNING'),
	('h3', 'VM_CONTROLLER', 'STOPPED'), ('h4', 'VM_CONTROLLER', 'RUNNING');
INSERT INTO cluster VALUES (1), (2);
INSERT INTO resource_strategy (clusterId, type, clazzs) VALUES (1, 'CPU_MEMORY', 'appcloud.vmscheduler.strategy.LoadBalanceSelector'),
	(2, 'CPU_MEMORY', 'appcloud.vmscheduler.strategy.RandomSelector');
INSERT INTO vm_instance_type VALUES (1), (2);
INSERT INTO vm_instance VALUES ('vm1', 'h1', 1, 'STOPPED', NULL, NULL), ('vm2', NULL, 1, 'STOPPED', NULL, NULL);
