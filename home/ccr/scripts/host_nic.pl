#!/usr/bin/perl
# Metric ecm_hw_nic: one row per network interface, name|inet_address|mac_address.
# The IPv4 address comes from `ip -o -4 addr show` (empty without ip), the MAC from /sys.
use strict;
use warnings;
use CcrHost;

my %inet;
if (open(my $ip, '-|', 'ip -o -4 addr show 2>/dev/null')) {
    while (<$ip>) {
        $inet{$1} = $2 if /^\d+:\s+([^\s@]+)\S*\s+inet\s+([\d.]+)/ && !exists $inet{$1};
    }
    close($ip);
}
opendir(my $dir, '/sys/class/net') or exit 0;
for my $if (sort grep { !/^\./ } readdir($dir)) {
    print_row($if, $inet{$if}, read_first("/sys/class/net/$if/address"));
}
