-- The tables of the cloud's database that the VM scheduler reads and writes.
CREATE TABLE IF NOT EXISTS host (
	uuid varchar(64) PRIMARY KEY,
	ip varchar(64),
	status varchar(32),
	clusterId integer,
	availabilityZoneId integer
);
CREATE TABLE IF NOT EXISTS service (
	id serial PRIMARY KEY,
	hostUuid varchar(64) REFERENCES host (uuid),
	type varchar(32),
	status varchar(32)
);
CREATE TABLE IF NOT EXISTS cluster (
	id integer PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS resource_strategy (
	id serial PRIMARY KEY,
	clusterId integer REFERENCES cluster (id),
	type varchar(32),
	clazzs varchar(255)
);
CREATE TABLE IF NOT EXISTS vm_instance_type (
	id integer PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS vm_instance (
	uuid varchar(64) PRIMARY KEY,
	hostUuid varchar(64),
	availabilityZoneId integer,
	vmStatus varchar(32),
	vncPort varchar(16),
	securityGroupId integer
);
