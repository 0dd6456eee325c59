-- Stand-in for the service container's own tables: the servers and services it has started.
create table if not exists tb_server_runtime (
	server_runtime_id serial primary key,
	server varchar(100) not null,
	port integer,
	status varchar(20),
	begin_time timestamp
);

create table if not exists tb_service_runtime (
	service_runtime_id serial primary key,
	server_runtime_id integer not null references tb_server_runtime (server_runtime_id),
	url varchar(200) not null,
	class_name varchar(200),
	begin_time timestamp
);
