-- Two example databases on this machine: dbc_src and dbc_tar, owned by the role dbc.
SET client_min_messages = warning;
DROP DATABASE IF EXISTS dbc_src;
DROP DATABASE IF EXISTS dbc_tar;
DROP ROLE IF EXISTS dbc;
CREATE ROLE dbc LOGIN PASSWORD 'dbc';
CREATE DATABASE dbc_src OWNER dbc;
CREATE DATABASE dbc_tar OWNER dbc;
\c dbc_src
SET ROLE dbc;
CREATE TABLE regions (id int, name varchar(20));
INSERT INTO regions VALUES (1, 'north'), (2, 'south');
CREATE TABLE customers (id int, name varchar(20), region_id int);
INSERT INTO customers VALUES (1, 'Ann', 1), (2, 'Bob', 2), (3, 'Cid', 1);
CREATE TABLE orders (id int, customer_id int, amount numeric(10,2), status varchar(10));
INSERT INTO orders VALUES (1, 1, 50.00, 'paid'), (2, 2, 150.00, 'paid'), (3, 3, 250.00, 'open'), (4, 1, 300.00, 'paid');
CREATE TABLE products (id int, name varchar(20), price numeric(10,2));
INSERT INTO products VALUES (1, 'pen', 1.50), (2, 'book', 12.00), (3, 'lamp', 30.00);
\c dbc_tar
SET ROLE dbc;
CREATE TABLE regions (id int, name varchar(20));
INSERT INTO regions VALUES (1, 'north'), (2, 'south');
CREATE TABLE customers (id int, name varchar(20), region_id int);
INSERT INTO customers VALUES (1, 'Ann', 1), (2, 'Bob', 2), (3, 'Cid', 1);
CREATE TABLE orders (id int, customer_id int, amount numeric(10,2), status varchar(10));
INSERT INTO orders VALUES (1, 1, 50.00, 'paid'), (2, 2, 99.00, 'open'), (3, 3, 250.00, 'open');
CREATE TABLE products (id int, name varchar(20), price numeric(10,2));
INSERT INTO products VALUES (1, 'pen', 1.50);
