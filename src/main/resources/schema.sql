create table files (
	fileid integer primary key,
	filegroup varchar(255),
	filename varchar(255),
	filecontent blob
);

create table ec_form (
	id integer primary key,
	name varchar(255),
	form blob
);
create sequence seq_ec_form start with 1;

create table EC_PORTALMODULE (
	PORTLETID integer primary key,
	PORTLETCONTENT varchar(4000)
);
insert into EC_PORTALMODULE values (1, '{id:"news",title:"News"}');
insert into EC_PORTALMODULE values (2, '{id:"tasks",title:"Tasks"}');

create table ec_org_persondetails (
	ID integer primary key,
	NAME varchar(255),
	PORTALCONFIG varchar(4000)
);
insert into ec_org_persondetails values (0, 'Default', '{columns:[["news"],["tasks"]]}');
insert into ec_org_persondetails values (1, 'Alice', null);
insert into ec_org_persondetails values (2, 'Bob', null);
