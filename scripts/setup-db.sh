#!/usr/bin/env bash
# Creates the token vault database and its owner on the local MariaDB (root, empty password).
set -euo pipefail
mariadb -uroot -h127.0.0.1 <<'SQL'
CREATE DATABASE IF NOT EXISTS tokenvault;
CREATE DATABASE IF NOT EXISTS tokenvault2;
CREATE USER IF NOT EXISTS 'tmowner'@'%' IDENTIFIED BY 'tmpassword';
CREATE USER IF NOT EXISTS 'tmowner'@'localhost' IDENTIFIED BY 'tmpassword';
GRANT ALL ON *.* TO 'tmowner'@'%' WITH GRANT OPTION;
GRANT ALL ON *.* TO 'tmowner'@'localhost' WITH GRANT OPTION;
SQL
