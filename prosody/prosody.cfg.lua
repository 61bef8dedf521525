-- The Jabber server of the tests and the start: plain auth without TLS; ./run makes alice and bob, groups.txt names them.
run_as_root = true
pidfile = "/tmp/jasmin-prosody/prosody.pid"
data_path = "/tmp/jasmin-prosody"
certificates = "/tmp/jasmin-prosody"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "groups" }
modules_disabled = { "s2s", "tls" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
groups_file = "groups.txt"
log = { warn = "*console" }

VirtualHost "localhost"
