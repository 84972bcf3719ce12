-- Schema of the PKI database (PostgreSQL)

CREATE TABLE role (
	id BIGSERIAL PRIMARY KEY,
	name VARCHAR(250) NOT NULL UNIQUE
);

CREATE TABLE subject (
	id BIGSERIAL PRIMARY KEY,
	type VARCHAR(100) NOT NULL,
	name VARCHAR(250) NOT NULL,
	content TEXT,
	managed_by_role_id BIGINT REFERENCES role(id),
	service_request_id BIGINT
);

CREATE TABLE assigned_role (
	id BIGSERIAL PRIMARY KEY,
	role_id BIGINT NOT NULL REFERENCES role(id),
	subject_id BIGINT NOT NULL REFERENCES subject(id),
	service_request_id BIGINT
);

CREATE TABLE service_request (
	id BIGSERIAL PRIMARY KEY,
	process VARCHAR(100) NOT NULL,
	originator_id BIGINT,
	recipient_id BIGINT,
	state TEXT,
	lifecycle INTEGER NOT NULL DEFAULT 0,
	assigned_to_role BIGINT,
	content TEXT,
	details TEXT
);

CREATE TABLE lifecycle_transition (
	id BIGSERIAL PRIMARY KEY,
	service_request_id BIGINT NOT NULL REFERENCES service_request(id),
	subject_id BIGINT,
	lifecycle INTEGER NOT NULL,
	state TEXT,
	content TEXT,
	created TIMESTAMP NOT NULL DEFAULT now()
);

CREATE TABLE holder (
	id BIGSERIAL PRIMARY KEY,
	subject_id BIGINT,
	parent_id BIGINT REFERENCES holder(id),
	certificate_type INTEGER NOT NULL,
	name VARCHAR(1000) NOT NULL,
	type VARCHAR(100),
	content TEXT,
	current_certificate_id BIGINT
);

CREATE TABLE certificate (
	id BIGSERIAL PRIMARY KEY,
	holder_id BIGINT NOT NULL REFERENCES holder(id),
	serial VARCHAR(100) NOT NULL,
	key_id BYTEA,
	link_dir INTEGER NOT NULL DEFAULT 0,
	bytes BYTEA NOT NULL,
	expiry BIGINT,
	service_request_id BIGINT
);

CREATE TABLE signer (
	id BIGSERIAL PRIMARY KEY,
	holder_id BIGINT NOT NULL REFERENCES holder(id),
	name VARCHAR(250) NOT NULL,
	key_id BYTEA,
	key_domain BYTEA,
	key_blob BYTEA,
	content TEXT
);

CREATE TABLE request (
	id BIGSERIAL PRIMARY KEY,
	bytes BYTEA NOT NULL
);

CREATE TABLE token (
	id BIGSERIAL PRIMARY KEY,
	path VARCHAR(250) NOT NULL UNIQUE,
	subject_id BIGINT REFERENCES subject(id)
);
