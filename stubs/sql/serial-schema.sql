-- Stand-in for the host platform's serial number tables (H2): the columns the serial query reads.
CREATE TABLE t_bd_snmainfile (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(100) NOT NULL,
  fsnstatus CHAR(1) NOT NULL,
  fmaterialid BIGINT DEFAULT 0 NOT NULL,
  fauxptyid BIGINT DEFAULT 0 NOT NULL,
  ffinalaudittrailid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_bd_snmovetrack_rel (
  fid BIGINT PRIMARY KEY,
  ftrackid BIGINT NOT NULL
);
CREATE TABLE t_bd_snmovetrack (
  fid BIGINT PRIMARY KEY,
  fkeeporgid BIGINT DEFAULT 0 NOT NULL,
  fsrcinvorgid BIGINT DEFAULT 0 NOT NULL,
  fwarehouseid BIGINT DEFAULT 0 NOT NULL,
  fsrcwarehouseid BIGINT DEFAULT 0 NOT NULL,
  finlotnum VARCHAR(100) DEFAULT '' NOT NULL
);
