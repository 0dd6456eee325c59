-- transfers that FileTransfer records (FileTransferDao, FileTransferDetailDao)
create table if not exists tb_file_transfer (
	file_transfer_id serial primary key,
	service_runtime_id integer not null,
	req_id varchar(100),
	req_run_id varchar(100),
	req_run_limit integer,
	req_command varchar(1000),
	source_uri varchar(1000) not null,
	dest_uri varchar(1000) not null,
	stage varchar(20),
	req_option text,
	begin_time timestamp,
	end_time timestamp,
	status varchar(20),
	description varchar(1000)
);

create table if not exists tb_file_transfer_detail (
	file_transfer_detail_id serial primary key,
	file_transfer_id integer not null references tb_file_transfer (file_transfer_id),
	src_file_name varchar(1000),
	src_file_size bigint,
	src_record_count bigint,
	src_mtime timestamp,
	src_permission varchar(20),
	src_owner varchar(100),
	src_group varchar(100),
	src_replication integer,
	dest_file_name varchar(1000),
	dest_file_size bigint,
	dest_record_count bigint,
	dest_mtime timestamp,
	dest_permission varchar(20),
	dest_owner varchar(100),
	dest_group varchar(100),
	dest_replication integer,
	begin_time timestamp,
	end_time timestamp
);
